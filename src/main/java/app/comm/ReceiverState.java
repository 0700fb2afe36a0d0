package app.comm;

/**
 * Communication state that PlcDownloader keeps per download (plcCommInfo); the download creates
 * it on each reset and reads no member of it.
 */
public class ReceiverState {
}
