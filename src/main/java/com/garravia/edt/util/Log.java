/*
 * Records debug entries and can upload them for inspection. log, logError, logErrorSimple and
 * logWarning act only when Settings.getTester() is on. Each passes the entry to addMessage, which
 * persists it through Db on a worker thread. When a DebugPage and a Handler are both registered,
 * addMessage also appends the entry, on the handler's thread, to an in-memory list capped at
 * MAX_MESSAGES that the page redraws from. setDebugPage reloads that list from Db. send serializes
 * the list to JSON, zips it in the app's private "log" directory and posts it with device details,
 * reporting the result back on the caller's thread.
 */
package com.garravia.edt.util;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import com.garravia.edt.Settings;
import com.garravia.edt.GarraVia;
import com.garravia.edt.data.Db;
import com.garravia.edt.exception.EDTException;
import com.garravia.edt.page.DebugPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This tool class contains the method for all logs of the app !
 *
 */

public class Log {
    
    /**
     * Level codes kept in Message.type and exported as the "type" field by send.
     */
    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;

    /**
     * Only the handler path in addMessage enforces this cap: adding the 1001st entry removes index
     * 0, so the list stays at 1000. setDebugPage loads whatever Db returns.
     */
    private static final int MAX_MESSAGES = 1000;
    static final String TAG = Log.class.getSimpleName();
    
    /**
     * addMessage updates the in-memory list only when both debugPage and handler are non-null;
     * otherwise entries reach Db alone.
     */
    static DebugPage debugPage;
    static Handler handler;
    
    /**
     * Changed on the handler's thread by addMessage and on the calling thread by setDebugPage and
     * clear. getMessages returns this same list, not a copy.
     */
    static List<Message> messages = new ArrayList<Message>();

    /**
     * Replaces the list contents with the persisted logs, so a newly attached page also shows
     * entries recorded before it existed.
     */
    public static void setDebugPage(DebugPage d){
        debugPage = d;
        messages.clear();
        messages.addAll(Db.getLogs());
    }
    
    public static void setHandler(Handler h){
        handler = h;
    }
    
    /**
     * The tester setting gates the call: when it is off, nothing reaches the list, Db or logcat.
     */
    public static void log(String tag, String message) {
        if(Settings.getTester()){
            Log.addMessage(tag,INFO,message);
            android.util.Log.i(tag, message);
        }
    }

    /**
     * Turns the whole stack trace into one string, trimmed of its trailing newline, and records it
     * at ERROR level in the list, Db and logcat.
     */
    public static void logError(String tag, Exception e) {
        if(Settings.getTester()){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString().trim();
            Log.addMessage(tag,ERROR,exceptionAsString);
            android.util.Log.e(tag, exceptionAsString);
        }
    }

    /**
     * Same as logError except that the trace is not written to logcat.
     */
    public static void logErrorSimple(String tag, Exception e) {
        if(Settings.getTester()){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString().trim();
            Log.addMessage(tag,ERROR,exceptionAsString);
        }
    }

    /**
     * Records the stack trace at WARNING level, both in the list and Db and through logcat's
     * warning channel.
     */
    public static void logWarning(String tag, Exception e) {
        if(Settings.getTester()){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString().trim();
            Log.addMessage(tag, WARNING, exceptionAsString);
            android.util.Log.w(tag, exceptionAsString);
        }
    }
    
    /**
     * addMessage is public and not gated by the tester setting. Each call starts its own thread,
     * so the timestamp from Time.get (whole seconds) is taken there, and close calls can land in
     * any relative order.
     */
    public static void addMessage(final String tag, final int type, final String mess){
        new Thread(new Runnable(){
            @Override
            public void run() {
                final Message m = new Message(Time.get(), tag, type, mess);
                // The list change and the page refresh are posted together, so they run on the
                // handler's thread, one after the other.
                if(debugPage != null && handler != null){
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            messages.add(m);
                            if(messages.size() > MAX_MESSAGES)
                                messages.remove(0);
                            debugPage.change();
                        }
                    });
                }
                // Persisting happens on the worker thread whether or not a page is attached, so Db
                // keeps entries the list never saw.
                Db.addLog(m);
            }
        }).start();
    }
    
    public static List<Message> getMessages(){
        return messages;
    }
    
    /**
     * Empties the list and Db first, then logs the clearing. In tester mode that entry arrives
     * later through addMessage and becomes the first entry of the new log.
     */
    public static void clear(){
        messages.clear();
        Db.clearLogs();
        log(TAG, "Logs effacés !");
        if(debugPage != null)
            debugPage.change();
    }
    
    /**
     * Call this on a thread with a Looper: the Handler created below binds to the calling thread
     * and brings the upload result back there. Only the in-memory list is exported.
     */
    public static void send(final Context context){
        try {
            JSONArray arr = new JSONArray();
            
            // Each entry becomes an object with "time" (epoch seconds), "type", "tag" and "mess".
            for(int i = 0; i < messages.size(); i++){
                JSONObject mess = new JSONObject();
                mess.put("time", messages.get(i).getTime());
                mess.put("type", messages.get(i).getType());
                mess.put("tag", messages.get(i).getTag());
                mess.put("mess", messages.get(i).getMessage());
                arr.put(mess);
            }
            
            // The directory comes from GarraVia.context, not from the context argument. Both files
            // are overwritten on every call.
            File path = GarraVia.context.getDir("log", Context.MODE_PRIVATE);
            File jsonFile = new File(path, "logs.txt");
            final File zipFile = new File(path, "logs.zip");
            
            FileOutputStream out = new FileOutputStream(jsonFile);
            out.write(arr.toString().getBytes());
            out.close();
            
            byte[] buffer = new byte[1024];
         
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zos = new ZipOutputStream(fos);
            // The archive holds a single entry named "logs" containing the JSON text.
            ZipEntry ze = new ZipEntry("logs");
            zos.putNextEntry(ze);
            
            FileInputStream in = new FileInputStream(jsonFile);
            int len;
            // The file is copied through a 1024-byte buffer until read reports no more bytes.
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
            
            in.close();

            zos.closeEntry();
            zos.close();
            
            // Built before the worker starts so that its callbacks run on the caller's thread.
            // This local variable shadows the static handler field.
            final Handler handler = new Handler();
            
            // The upload runs on its own thread, so send returns as soon as the zip is written.
            new Thread(new Runnable(){
                @Override
                public void run(){
                    try {
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpContext localContext = new BasicHttpContext();
                        HttpPost httpPost = new HttpPost("http://debug-upload.example/android_debug.php");
                        
                        // The zip goes in part "logsFile"; the other parts are plain strings
                        // describing the device, the tester and the app version.
                        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                        
                        FileBody fileBody = new FileBody(zipFile);
                        
                        entity.addPart("logsFile", fileBody);
                        
                        StringBody idParam = new StringBody(Util.getID());
                        
                        entity.addPart("deviceID", idParam);
                        
                        StringBody modelParam = new StringBody(Util.getDeviceName());
                        
                        entity.addPart("deviceName", modelParam);
                        
                        StringBody androidVersionParam = new StringBody(""+Util.getAndroidVersion());
                        
                        entity.addPart("android", androidVersionParam);
                        
                        StringBody testerNameParam = new StringBody(Settings.getTesterName());
                        
                        entity.addPart("testerName", testerNameParam);
                        
                        StringBody versionParam = new StringBody(""+Util.getVersion());
                        
                        entity.addPart("version", versionParam);
                        
                        httpPost.setEntity(entity);

                        HttpResponse httpResponse = httpClient.execute(httpPost, localContext);
                        
                        
                        // The reply is read line by line and joined without separators, so a
                        // multi-line reply ends up on one line.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
                      
                        String s;
                        
                        StringBuilder sb = new StringBuilder();
                        
                        while((s = reader.readLine()) != null){
                            sb.append(s);
                        }
                        reader.close();
                        httpClient.getConnectionManager().shutdown();
                        
                        final String res = sb.toString();
                        
                        // A reply beginning with "0" counts as success. Anything else, an empty
                        // reply included, is shown to the user as received.
                        if(res.startsWith("0")){
                            handler.post(new Runnable(){
                                @Override
                                public void run(){
                                    Log.log(TAG, "Logs envoyés avec succès");
                                    Toast.makeText(context, "Logs envoyés !", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    Log.log(TAG, "Erreur lors de l'envoi des logs");
                                    Util.showMessageDialog(context, "Erreur", "Échec de l'envoi !\nReçu : "+res);
                                }
                            });
                        }
                        
                    } catch (final Exception e) {
                        // Network and server failures are reported on the caller's thread as well,
                        // with the exception logged at warning level.
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                Log.log(TAG, "Erreur lors de l'envoi des logs");
                                Log.logWarning(TAG, e);
                                Util.showMessageDialog(context, "Erreur", "Échec de l'envoi !\n"+EDTException.getExceptionMessage(e));
                            }
                        });
                    }
                }
            }).start();
            

        } catch (Exception e) {
            // Catches JSON and file failures that happen on the calling thread before the upload
            // thread exists, so these are reported at once.
            Log.log(TAG, "Erreur lors de l'envoi des logs");
            Log.logWarning(TAG, e);
            Util.showMessageDialog(context, "Erreur", "Échec de l'envoi !\n"+EDTException.getExceptionMessage(e));
        }
    }
    
    /**
     * All fields are set by the constructor and never changed, except formattedText, which is
     * built on first use.
     */
    public static class Message {

        private long time;
        private Spanned formattedText;
        private String tag;
        private int type;
        private String message;

        public Message(long time, String tag, int type, String message){
            this.time = time;
            this.formattedText = null;
            this.tag = tag;
            this.type = type;
            this.message = message;
        }

        public long getTime(){
            return time;
        }

        public String getMessage(){
            return message;
        }
        
        public String getTag(){
            return tag;
        }
        
        public int getType(){
            return type;
        }

        /**
         * Built once and cached. The message is HTML-escaped before its newlines become <br/>, so
         * its characters show literally while line breaks survive; the tag goes in as is. The time
         * prints as HH:mm:ss via Time.formatTimeHHMMSS.
         */
        public Spanned getFormattedText() {
            if(formattedText == null)
                formattedText = Html.fromHtml("<small>"+Time.formatTimeHHMMSS(time)+"</small>&nbsp;&nbsp;<big><b>"+tag+"</b></big>&nbsp;&nbsp;"+TextUtils.htmlEncode(message).replaceAll("\n", "<br/>"));
            return formattedText;
        }
        
    }
    
}
