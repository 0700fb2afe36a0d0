package app.history;

import android.app.Activity;
import android.util.Log;

import app.command.ConnectionManager;
import app.device.DialogUtils;
import app.device.FileUtils;
import app.model.DeviceSettings;
import app.model.RegisterValue;

import com.renbevik.smartviewer.R;

import e.a.f.c_2;
import e.a.f.e_2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HistoryStore {
   private static final String TAG = "Delta.History";

   public class HistoryDocument {
      public DeviceSettings settings = null;
      public String version;
      public LinkedList<RegisterValue> registers = null;
      public LineGraph graph = null;
   }

   public HistoryDocument document = null;
   public Activity activity = null;

   public final boolean parse(Activity pActivity, File path)
   throws ParserConfigurationException, SAXException, IOException {
      Log.d(TAG, "History.parsing");
      final BufferedInputStream is = new BufferedInputStream(new FileInputStream(path));
      final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // history files never carry a DOCTYPE, so refuse one where the parser supports it
      try {
         dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (final ParserConfigurationException ignored) {
      }
      // Entity references are kept as nodes instead of being replaced by their text.
      dbf.setExpandEntityReferences(false);
      final DocumentBuilder db = dbf.newDocumentBuilder();
      final Document doc;
      try {
         doc = db.parse(is);
      } finally {
         is.close();
      }
      Log.d(TAG, "----------------------------");
      Element root = doc.getDocumentElement();
         // load and populate the document
         document = new HistoryDocument();
         document.registers = new LinkedList<RegisterValue>();
      document.version = root.getAttribute("version");
      document.settings = new DeviceSettings();
      final DeviceSettings machineInfo = document.settings;
      machineInfo.tag = root.getAttribute("plc_label");
      machineInfo.address = root.getAttribute("ip");
      // getAttribute returns "" for a missing attribute, so a missing or non-numeric port,
      // slaveID, device or frequency makes parsing throw NumberFormatException. slaveID must also
      // fit a short, from -32768 to 32767.
      machineInfo.port = Integer.parseInt(root.getAttribute("port"));
      machineInfo.slaveId = Short.parseShort(root.getAttribute("slaveID"));
      machineInfo.deviceCode = Integer.parseInt(root.getAttribute("device"));
      machineInfo.timeInMs = Integer.parseInt(root.getAttribute("frequency"));
         final NodeList regList = root.getElementsByTagName("Register");
         final int regCount = regList.getLength();
         Log.d(TAG, "#reg: " + regCount);
      // create the collection.
      document.registers = new LinkedList<RegisterValue>();
      // create the graph
      document.graph = new LineGraph();

         document.graph.setSelectedRegion(0);

      document.graph.setOwner(pActivity);

         document.graph.setUpdatedInterval(document.settings.timeInMs);

      // initialize the collection.
      for(int regHandle = 0; regHandle < regCount; regHandle++) {
         final Element reg = (Element)regList.item(regHandle);
            // create the host side entry
            final RegisterValue register = new RegisterValue();
            // interpret the elements into fields
            register.displayText = reg.getAttribute("name");
            register.label = reg.getAttribute("label");
            // dataType goes through Short.valueOf and has the same rule: it must be numeric and
            // within the short range.
            register.dataType = Short.valueOf(reg.getAttribute("dataType"));

            // add it to the collection.
            document.registers.add(register);

            // then create the associated series for graph. initialize the series
            document.graph.initSeries(regHandle);
            // Configure the graph series style.
            document.graph.setSeriesSetStyle(regHandle);

            // (re)build the series from saved elements.
            final NodeList seriesList = reg.getElementsByTagName("Series");
            final int seriesCount = seriesList.getLength();
            Log.d(TAG, "#series: " + seriesCount);
            for(int seriesId = 0; seriesId < seriesCount; seriesId++) {
               final Element seriesElement = (Element)seriesList.item(seriesId);
               // Add one data series, use regHandle for the groupId
               document.graph.addSeries(regHandle, true);
               // then config it.
               document.graph.setGesture(regHandle, true);
               // create the data.
               final NodeList dataList = seriesElement.getElementsByTagName("Data");
               final int dataCount = dataList.getLength();
               Log.d(TAG, "[" + seriesId + "] #series: " + dataCount);
               for(int dataId = 0; dataId < dataCount; dataId++) {
                  final Element data = (Element)dataList.item(dataId);
                  final String rawX = data.getAttribute("x");
                  final String rawY = data.getAttribute("y");
                  Log.d(TAG, "(" + rawX + ", " + rawY + ") ");
                  // The x attribute is parsed as a double and truncated to whole milliseconds for
                  // Date. For example, "1500000000000.7" becomes 1500000000000.
                  final Date x = new Date(Double.valueOf(rawX).longValue());
                  final Double y = Double.valueOf(rawY);
                  // and add the point to the series.
                  Log.d("Delta.LineGraph", "addData -4");
                  // The index is checked for every point, so a bad group drops all of its points.
                  // Only points that are actually added are counted in pointCount.
                  if(!document.graph.isValidIndex(regHandle)) {
                     Log.e("Delta.LineGraph", "LineGraph.addData INVALID index: " + regHandle);
                  } else {
                     // seriesId must match the position of the series created by addSeries for
                     // this Series element in the loop above.
                     document.graph.seriesList.get(regHandle).series.get(seriesId).n(x, y);
                     document.graph.pointCount++;
                  }
               }
            }
      }
      Log.d(TAG, "----------------------------");
      return true;
   }

   public boolean load(Activity host, String fileName) {
      boolean result = false;
      Log.d(TAG, "History.load History/" + fileName);
      activity = host;
      // The existence check and the path built below both point to the same History folder under
      // the external files directory.
      if(FileUtils.fileExists(activity, "History", fileName)) {
         final String path = activity.getExternalFilesDir(null).getPath() + File.separator + "History";
         File file = new File(path + File.separator + fileName);
         try {
            // result stays false for a missing file and for every caught failure. In those cases
            // document may be left empty or only partly filled.
            result = parse(activity, file);
         } catch (final ParserConfigurationException e) {
            Log.e(TAG, "History.load ParserConfigurationException");
            e.printStackTrace();
            // Each failure kind gets its own suffix: (1) for I/O, (2) for parser setup, (3) for
            // malformed XML.
            final String messageText = activity.getResources().getString(R.string.history_load_failed) + " (2)";
            DialogUtils.showMessageText(activity, messageText);
         } catch (final SAXException e) {
            Log.e(TAG, "History.load SAXException");
            e.printStackTrace();
            final String messageText = activity.getResources().getString(R.string.history_load_failed) + " (3)";
            DialogUtils.showMessageText(activity, messageText);
         } catch (final IOException e) {
            Log.e(TAG, "History.load IOException");
            e.printStackTrace();
            final String messageText = activity.getResources().getString(R.string.history_load_failed) + " (1)";
            DialogUtils.showMessageText(activity, messageText);
         }
      } else {
         Log.e(TAG, "History.load Can not find History/" + fileName);
      }
      return result;
   }

   // save the real data to file
   public void save(Activity pActivity, String fileName, LinkedList<LinkedList<c_2>> seriesGroups) {
      Log.d(TAG, "History.save");
      activity = pActivity;
      String name = fileName;
      // save adds ".xml" itself, but load uses the name exactly as given, so callers of load must
      // include the extension.
      name = name + ".xml";

      final String path = pActivity.getExternalFilesDir(null).getPath() + File.separator + "History";
      File file = new File(path + File.separator + name);

      try {
         write(file, seriesGroups);
      } catch (final IOException e) {
         Log.e(TAG, "History.save IOException");
         e.printStackTrace();
         final String messageText = pActivity.getResources().getString(R.string.history_io_exception) + " (1)";
         DialogUtils.showMessageText(pActivity, messageText);
      }
   }

   // handle the XML special meanings and escape them.
   public final String escapeXml(String plain) {
      // ORDER matters!
      String escaped = plain
         .replaceAll("&", "&amp;")
         .replaceAll("'", "&apos;")
         .replaceAll("\"", "&quot;")
         .replaceAll("<", "&lt;")
         .replaceAll(">", "&gt;")
      ;
      // Replacing "&" first stops the entities added by later steps from being escaped again. For
      // example, "a<b & c" becomes "a&lt;b &amp; c", not "a&amp;lt;b …".
      return escaped;
   }

   // write host and each register.
   public final void write(File fileName, LinkedList<LinkedList<c_2>> pList) 
   throws IOException {
      Log.d(TAG, "History.write path: " + fileName.getPath());    
      // save sets activity before calling this. A direct call made before any load or save returns
      // without creating the file.
      if(activity == null) {
         Log.e(TAG, "History.write host: null");    
         return;
      }
      // An existing file with this name is overwritten. If the History directory is missing, this
      // throws FileNotFoundException, which save reports as an IOException.
      OutputStream out= new FileOutputStream(fileName);
      try {

      final String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
      // getBytes uses the platform default charset, which is UTF-8 on Android and so matches the
      // declared encoding.
      out.write(header.getBytes());
      // load host info before anything else.
      DeviceSettings im = ConnectionManager.getInstance().getMachineInfo(activity);
      // pList must hold at least registerCount groups, or pList.get(regHandle) below throws.
      final int registerCount = ConnectionManager.getInstance().getRegisterCount();

      // These attribute names must match the ones parse reads. The version string here is what
      // load puts in document.version.
      final StringBuilder tag = new StringBuilder("<SmartViewer version=\"1.00.04\" ");
   tag.append("plc_label").append("=\"").append(escapeXml(im.tag)).append("\" ");
   tag.append("ip").append("=\"").append(im.address).append("\" ");
   tag.append("port").append("=\"").append(im.port).append("\" ");
   tag.append("slaveID").append("=\"").append(im.slaveId).append("\" ");
   tag.append("device").append("=\"").append(im.deviceCode).append("\" ");
   tag.append("frequency").append("=\"").append(im.timeInMs).append("\"").append(">\n");
   out.write(tag.toString().getBytes());
   // end <SmartViewer>

      // Write <Register>. Iterate over the collection.
      for(int regHandle = 0; regHandle < registerCount; regHandle++) {
         final RegisterValue register = ConnectionManager.getInstance().getRegister(regHandle);
         // Invalid registers are skipped, but pList is still indexed by regHandle, so it needs one
         // entry per register slot. On reload, parse numbers the written registers 0, 1, 2… with
         // no gaps, so handles shift after any skipped slot.
         if(register.valid) {
            tag.setLength(0);
            tag.append("<" + "Register").append(" ");
            tag.append("name").append("=\"").append(escapeXml(register.displayText)).append("\" ");
            tag.append("label").append("=\"").append(escapeXml(register.label)).append("\" ");
            tag.append("dataType").append("=\"").append(register.dataType).append("\"");
            tag.append(">\n");
            out.write(tag.toString().getBytes());
            final LinkedList<c_2> group = pList.get(regHandle);
            for(int seriesId = 0; seriesId < group.size(); seriesId++) {
               final e_2 s = group.get(seriesId);
               int dataCount = s.b();
               out.write(("<Series>\n").getBytes());
               for(int dataId = 0; dataId < dataCount; dataId++) {
                  // parse reads x back as a double truncated to a long and y as a Double, so both
                  // values must print as plain numbers.
                  out.write(("<Data x=\"" + s.j(dataId) + "\" y=\"" + s.k(dataId) + "\"" + "/>\n").getBytes());
               }
               out.write(("</Series>\n").getBytes());
            }
            out.write(("</" + "Register" + ">\n").getBytes());
         }
      }

      // close the document
      out.write("</SmartViewer>\n".getBytes());
      out.flush();
      } finally {
         out.close();
      }
   }

}
