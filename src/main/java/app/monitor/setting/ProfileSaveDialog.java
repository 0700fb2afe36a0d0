/*
 * Specialises SaveDialog for profiles. Once the Profile directory exists, it writes the current
 * monitor settings and register definitions from shared preferences to an XML file named after the
 * typed name plus .xml. Missing preferences fall back to fixed defaults, registers are written in
 * index order, and any exception during writing ends in an error message.
 */
package app.monitor.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.renbevik.smartviewer.R;

import java.io.File;
import java.io.FileOutputStream;

import org.xmlpull.v1.XmlSerializer;

import app.device.DialogUtils;

public class ProfileSaveDialog extends SaveDialog
{
    /** index number for profile files in default file names **/
    public static int profileIndex = 1;

    @Override
    public int getIndex()                { return profileIndex;      }
    @Override
    public void setIndex(int idx)        { profileIndex = idx;       }
    @Override
    public void initDirectory()          { subDirectory = "Profile"; }
    @Override
    public void loadDefaultName()        { defaultName = this.monitor.getResources().getString(R.string.save_filename_profile);   }


    @Override
    public void prepareDirectory()
    {
        // The parent creates the Profile directory first. Without it, opening the output stream
        // below fails and only the error message appears.
        super.prepareDirectory();

        String fileName = getFileName() + ".xml";
        // This path uses the literal Profile rather than subDirectory, so the two must change
        // together.
        String directory = monitor.getExternalFilesDir(null).getPath() + File.separator + "Profile";
        File dir = new File(directory);
        File file = new File(dir, fileName);

        boolean succeeded = false;
        SharedPreferences pref = monitor.getSharedPreferences("DeltaSmartVIEWer.pref", Context.MODE_PRIVATE);
        try (FileOutputStream fos = new FileOutputStream(file))
        {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "UTF-8");

            // The document starts with an XML declaration marked standalone, then a root element
            // holding one Monitor_Setting element followed by one Register_Tag per written
            // register.
            serializer.startDocument("UTF-8", true);
                serializer.startTag("", "SmartViewer");
                serializer.attribute("", "APVersion", "1.00.04");


                serializer.startTag("", "Monitor_Setting");

                    serializer.startTag("", "Network");
                    serializer.attribute("", "IP", pref.getString("ip", "192.168.1.1"));
                    serializer.attribute("", "Port", String.valueOf(pref.getInt("port", 502)));
                    serializer.attribute("", "SlaveID", String.valueOf(pref.getInt("slaveID", 0)));
                    serializer.endTag("", "Network");

                    serializer.startTag("", "Device");
                    serializer.attribute("", "Serial", String.valueOf(pref.getInt("serial", 0)));
                    serializer.attribute("", "Sub_Serial", String.valueOf(pref.getInt("subSerial", 0)));
                    serializer.attribute("", "Type", String.valueOf(pref.getInt("deviceType", 0)));
                    serializer.endTag("", "Device");

                    serializer.startTag("", "Update_Interval");
                    serializer.attribute("", "Interval", String.valueOf(pref.getInt("updateInterval", 0)));
                    serializer.endTag("", "Update_Interval");

                serializer.endTag("", "Monitor_Setting");


                // registerAmount caps how many registers are written and maxIndex is the highest
                // index checked. With the default maxIndex of -1 the loop writes nothing.
                int regAmount = pref.getInt("registerAmount", 0);
                int maxIndex = pref.getInt("maxIndex", -1);
                // Indices without a reg<i>_dataClass key are skipped without being counted. For
                // example, with registerAmount 2, maxIndex 4 and keys only for reg0 and reg3, reg0
                // and reg3 are written and the loop ends before index 4 because regInDoc has
                // reached 2.
                for (int regIndex = 0, regInDoc = 0; (regInDoc < regAmount) && (regIndex <= maxIndex); regIndex++)
                {
                    String key = "reg" + String.valueOf(regIndex) + "_";

                    if (!pref.contains(key + "dataClass"))
                        continue;
                    regInDoc++;

                    serializer.startTag("", "Register_Tag");
                    serializer.attribute("", "Data_Class", String.valueOf(pref.getInt(key + "dataClass", 0)));
                    serializer.attribute("", "Register_Type", String.valueOf(pref.getInt(key + "registerType", 0)));
                    serializer.attribute("", "Modbus_Register_Type", String.valueOf(pref.getInt(key + "modbusRegType", 0)));
                    serializer.attribute("", "Address1", String.valueOf(pref.getInt(key + "registerAddr1", 0)));
                    serializer.attribute("", "Address2", String.valueOf(pref.getInt(key + "registerAddr2", 0)));
                    serializer.attribute("", "Data_Type", String.valueOf(pref.getInt(key + "dataType", 0)));
                    serializer.attribute("", "Label", pref.getString(key + "label", "<NO LABEL>"));
                    serializer.endTag("", "Register_Tag");
                }

                serializer.endDocument();
                serializer.flush();
            fos.flush();
            fos.close();
            // succeeded becomes true only after every element is written and the stream is
            // flushed, so an exception anywhere above leaves it false.
            succeeded = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (!succeeded)
        {
            // The appended (1) marks the message shown for any failure of this write.
            String text = monitor.getResources().getString(R.string.profile_io_exception);
            text += " (1)";
            DialogUtils.showMessageText(monitor, text);
        }
    }


    public ProfileSaveDialog(int title)
    {
        super(title);
    }
}
