/*
 * Holds one application event as a flat record of environment fields (device, numbers, build, OS,
 * model) and event fields (type, time, label, body, file, status), and turns it into JSON with
 * Gson. A caller typically builds an empty event, calls fillEnvironment to take values from the
 * running application and the Android Build class, sets the event-specific fields, optionally
 * appends a file's contents with readBody, and calls toJsonEvent. fillEnvironment overwrites
 * eventTime with the current time, so a custom time must be set after it.
 */
package app.contact;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

import app.log.SecureLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public class AppEvent {

    /**
     * Static, so Gson leaves it out of the JSON; it is the log tag used in fillEnvironment.
     */
    public final static String TAG = "AppEvent";

    /**
     * Has no SerializedName annotation, so Gson writes it under its field name "id".
     */
    private long id;
    @SerializedName("device")
    private String device;
    @SerializedName("virtual_number")
    private String virtualNumber;
    @SerializedName("released")
    private String released;
    @SerializedName("built")
    private String built;
    @SerializedName("os")
    private String os;
    @SerializedName("model")
    private String model;

    /**
     * Fields in an interface are implicitly public static final; these are directory name
     * constants and are not part of the serialized event.
     */
    public interface LogDirectory{
        String LOG_DIR = "log";
        String CRASH_DUMP_DIR = "crashdump";
        String DEBUG_DIR = "debug";
    }

    @SerializedName("event_type")
    private String eventType;
    /**
     * Written in the pattern set in toJsonEvent, not as a timestamp number.
     */
    @SerializedName("event_time")
    private Date eventTime;

    @SerializedName("label")
    private String label;
    @SerializedName("body")
    private String body;

    @SerializedName("file")
    private String file;

    @SerializedName("status")
    private String status;

    /**
     * Field-by-field shallow copy: eventTime refers to the same mutable Date object, so changing
     * that Date through one event changes the other; a null argument throws NullPointerException.
     */
    public AppEvent(AppEvent copy)
    {
        this.id = copy.id;
        this.device = copy.device;
        this.virtualNumber= copy.virtualNumber;
        this.released = copy.released;
        this.built = copy.built;
        this.os = copy.os;
        this.model = copy.model;
        this.eventType = copy.eventType;
        this.eventTime = copy.eventTime;
        this.label = copy.label;
        this.body = copy.body;
        this.file = copy.file;
        this.status = copy.status;
    }

    public AppEvent(long id,String device,String virtualNumber, String released, String built, String os, String model, String eventType, Date eventTime, String label, String body, String file, String status) {
        this.id = id;
        this.device = device;
        this.virtualNumber= virtualNumber;
        this.released = released;
        this.built = built;
        this.os = os;
        this.model = model;
        this.eventType = eventType;
        this.eventTime = eventTime;
        this.label = label;
        this.body = body;
        this.file = file;
        this.status = status;
    }

    /**
     * Leaves every reference field null and id 0.
     */
    public AppEvent() {

    }

    public void setVirtualNumber(String virtualNumber)
    {
        this.virtualNumber= virtualNumber;
    }

    /**
     * Serializes this object with Gson, using the pattern of weekday name, month name, day, time,
     * zone offset and year for eventTime, then wraps the result as { "event": {...} }. Gson leaves
     * null fields out by default, so unset fields do not appear in the inner object.
     */
    public String toJsonEvent() {
        String jsonEvent = "";
        Gson gson = new GsonBuilder()
                .setDateFormat("EEE MMM dd HH:mm:ss Z yyyy")
                .create();

        jsonEvent = gson.toJson(this);
        jsonEvent = "{ \"event\": " + jsonEvent + " }";
        return jsonEvent;
    }

    public String getBody() {
        return body;
    }

    public String getBuilt() {
        return built;
    }

    public String getDevice() {
        return device;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public String getEventType() {
        return eventType;
    }

    public String getFile() {
        return file;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getModel() {
        return model;
    }

    public String getOs() {
        return os;
    }

    public String getReleased() {
        return released;
    }

    public String getStatus() {
        return status;
    }

    public String getVirtualNumber() {
        return virtualNumber;
    }

    /**
     * Appends the whole stream to body, reading 1024-byte chunks into an in-memory buffer and
     * decoding it with the platform default charset. A null body becomes "" first so that
     * concatenation does not produce the text "null". On an IOException the bytes read so far are
     * still appended, because the append happens in finally. The stream is always closed here, so
     * the caller must not use it afterwards. A null stream leaves body unchanged, apart from null
     * becoming "".
     */
    public void readBody(FileInputStream inputStream) {
        if (body == null)
            body = "";
        if (inputStream != null) {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            String line;
            int len;
            try {
                while ((len = inputStream.read(buffer, 0, 1024)) != -1) {
                    bytes.write(buffer, 0, len);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                line = bytes.toString();
                body += line;
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBuilt(String built) {
        this.built = built;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * Reads every value into locals before calling any setter, so if any lookup throws (for
     * example when there is no current identity) the exception is logged and no field changes.
     * With a null context nothing changes either. It never touches id, released, eventType, body,
     * file or status.
     */
    public void fillEnvironment() {

        try {
            Context context = MyIDsApplication.getContext();
            if (context != null) {

                String device = MyIDsApplication.getSettingsStore().getDeviceNumber();
                String virtualNumber = MyIDsApplication.getCurrentIdentity().getNumber();
                String appName = context.getString(R.string.app_name);
                // Goes through the Intune MAM wrapper with flags 0; only versionName is used, and
                // it becomes the built field.
                PackageInfo packageInfo = MAMPackageManagement.getPackageInfo(context.getPackageManager(), context.getPackageName(), 0);
                String version = packageInfo.versionName;
                // For example, a RELEASE of "14" and an SDK_INT of 34 give "14 (34)".
                String os = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
                String model = Build.MANUFACTURER + " " + Build.MODEL;

                setBuilt(version);
                setDevice(device);
                // Stamps the current time and replaces any time set earlier.
                setEventTime(new Date(System.currentTimeMillis()));
                setModel(model);
                setVirtualNumber(virtualNumber);
                setOs(os);
                setLabel(appName);
            }
        }
        catch(Exception e)
        {
            SecureLog.error(TAG, "setEnv Exception : "+ e.getMessage());
        }

    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setReleased(String released) {
        this.released = released;
    }

    public void setStatus(String status) {
        this.status = status;
    }


}
