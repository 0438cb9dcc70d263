/*
 * Android application subclass that, when the process starts, stores the application context and
 * the package version details in static fields. The static helpers all read those fields. They
 * build log tags and a User-Agent string from the package label, pick external or internal storage
 * directories, read and write files, decode bitmaps from files or assets, look up drawable IDs and
 * play the key click effect. They depend on onCreate having run first, because CONTEXT and
 * _packageInfo are null until then. The file and asset readers catch their own exceptions, log
 * them through logf and return null.
 */
package net.velbeza.android.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.selronia.libcore.android.models.AppData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Application extends MultiDexApplication
{
    // global application context
    public static Context CONTEXT;
    /**
     * VERSION holds the versionName, and REVISION holds versionCode as a decimal string, so 42
     * becomes "42". Both stay null if the package lookup throws.
     */
    public static String VERSION;
    public static String REVISION;

    // set this flag to true to show log output
    protected static boolean LOGGING_ENABLED;

    /**
     * Set once in onCreate; stays null if getPackageInfo throws NameNotFoundException.
     */
    private static PackageInfo _packageInfo;
    /**
     * Created at the end of onCreate, after the package fields are filled.
     */
    private static Device _device;

    // this is called as soon as the application is loaded in memory
    @Override
    public void onCreate()
    {
        super.onCreate();

        // The application context lives as long as the process, so keeping it in a static field
        // holds no activity in memory.
        CONTEXT = getApplicationContext();

        try
        {
            // Flags 0 requests only the basic package info. The empty catch lets startup continue
            // with VERSION, REVISION and _packageInfo left null.
            _packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            VERSION = _packageInfo.versionName;
            REVISION = ((Integer) _packageInfo.versionCode).toString();
        } catch (PackageManager.NameNotFoundException ignored) {}

        _device = new Device();
    }

    public static PackageInfo getPackageInfo()
    {
        return _packageInfo;
    }

    public static String getName()
    {
        return CONTEXT.getPackageManager().getApplicationLabel(_packageInfo.applicationInfo).toString();
    }

    /**
     * Returns the application label when AppData.clockOnApp is set, otherwise a fixed literal
     * name. getUserAgentName applies the same rule.
     */
    public static String getPrefsName()
    {
        return (AppData.clockOnApp) ? CONTEXT.getPackageManager().getApplicationLabel(_packageInfo.applicationInfo).toString() : "Time2Work";
    }

    public static String getUserAgentName()
    {
        return (AppData.clockOnApp) ? CONTEXT.getPackageManager().getApplicationLabel(_packageInfo.applicationInfo).toString() : "Time2Work";
    }

    // general logging
    public static void log(Object message)
    {
        // Each level tags the entry with the upper-cased application label and prints "(null)" for
        // a null message. Nothing is written unless LOGGING_ENABLED is true, and since the field
        // is protected a subclass can set it. This method logs at error level, the same as
        // logError.
        if (LOGGING_ENABLED)
            Log.e(getName().toUpperCase(), (message == null) ? "(null)" : message.toString());
    }

    public static void logf(String format, Object... arguments)
    {
        // The message is formatted before log checks the flag, so a format string that does not
        // match its arguments throws an IllegalFormatException even when logging is off.
        log(String.format(format, arguments));
    }

    // log levels
    public static void logDebug(Object message)
    {
        if (LOGGING_ENABLED)
            Log.d(getName().toUpperCase(), (message == null) ? "(null)" : message.toString());
    }
    public static void logVerbose(Object message)
    {
        if (LOGGING_ENABLED)
            Log.v(getName().toUpperCase(), (message == null) ? "(null)" : message.toString());
    }
    public static void logInfo(Object message)
    {
        if (LOGGING_ENABLED)
            Log.i(getName().toUpperCase(), (message == null) ? "(null)" : message.toString());
    }
    public static void logWarning(Object message)
    {
        if (LOGGING_ENABLED)
            Log.w(getName().toUpperCase(), (message == null) ? "(null)" : message.toString());
    }
    public static void logError(Object message)
    {
        if (LOGGING_ENABLED)
            Log.e(getName().toUpperCase(), (message == null) ? "(null)" : message.toString());
    }

    // prepares the best User-Agent string available to use
    public static String getUserAgent()
    {
        // fetch the application version name
        final String appVersion = VERSION;
        // The model part joins the title-cased manufacturer and Build.MODEL. The title-cased brand
        // is added in parentheses only when it is non-null and differs from the manufacturer,
        // ignoring case.
        final String appBuild = REVISION;

        // fetch device manufacturer and model
        String model = String.format("%s %s%s",
                (Build.MANUFACTURER != null) ? StringUtils.toTitleCase(Build.MANUFACTURER) : "",
                Build.MODEL,
                (Build.BRAND != null && !Build.BRAND.equalsIgnoreCase(Build.MANUFACTURER)) ? " (" + StringUtils.toTitleCase(Build.BRAND) + ")" : "");
        // fetch android version (api specific)
        final String androidVersion = Build.VERSION.RELEASE;
        // fetch device screen scale settings
        final float supersample = Device.SCREEN_DENSITY;

        // prepare a user-agent string
        // format: AppName/1.0.1 (Model; Android 2.1; Scale 2.00)
        String userAgent = String.format("%s/%s.%s (%s; %s %s; Scale %.2f)",
                getUserAgentName(),
                appVersion,
                appBuild,
                model,
                "Android", androidVersion,
                supersample);
        // Example: with VERSION "1.4", REVISION "12", Android release "9" and screen density 2.0,
        // the result reads "Name/1.4.12 (model; Android 9; Scale 2.00)". Version and revision are
        // joined with a dot, and the density is printed to two decimals.
        return userAgent;
    }

    public static File getFilesDirectory()
    {
        // External storage is used only while it reports MEDIA_MOUNTED, otherwise the private
        // internal directory. Because the check runs on every call, a file saved while storage was
        // mounted is looked for in the internal directory if the state changes later.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return CONTEXT.getExternalFilesDir(null);
        else
            return CONTEXT.getFilesDir();
    }

    public static File getCacheDirectory()
    {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return CONTEXT.getExternalCacheDir();
        else
            return CONTEXT.getCacheDir();
    }

    /**
     * Returns null for a null stream or a failed read; the stream is closed on both the success
     * and failure paths, so callers must not reuse it.
     */
    private static byte[] readBytes(InputStream inputStream)
    {
        if (inputStream == null) return null;
        byte[] data = null;
        try
        {
            // The buffer is sized from available() and filled by one read call, so the returned
            // array is as long as available() reported at that moment.
            data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
        }
        catch (Exception ex)
        {
            data = null;
            try { inputStream.close(); } catch (Exception ignored) {}
        }
        return data;
    }

    private static Bitmap getBitmap(InputStream inputStream)
    {
        // A null stream gives null, and decodeStream also gives null when the bytes do not form an
        // image. The stream is closed on both paths.
        if (inputStream == null) return null;
        Bitmap bitmap = null;
        try
        {
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        }
        catch (Exception ex)
        {
            try { inputStream.close(); } catch (Exception ignored) {}
        }
        return bitmap;
    }

    public static byte[] readFile(File directory, String name)
    {
        byte[] data = null;
        try
        {
            // A missing file throws FileNotFoundException here; it is logged with the joined path
            // and the result stays null.
            FileInputStream inputStream = new FileInputStream(new File(directory, name));
            data = readBytes(inputStream);
        }
        catch (Exception ex)
        {
            logf("App.readFile() exception for file named %s: %s", directory + "/" + name, ex.toString());
        }
        return data;
    }

    public static void writeFile(File directory, String name, byte[] data)
    {
        try
        {
            // try-with-resources closes the stream even when write throws. Any failure, including
            // a null data array, is only logged, so callers get no signal that nothing was
            // written.
            try (FileOutputStream outputStream = new FileOutputStream(new File(directory, name)))
            {
                outputStream.write(data);
                outputStream.flush();
            }
        }
        catch (Exception ex)
        {
            logf("App.writeFile() exception for file named %s: %s", directory + "/" + name, ex.toString());
        }
    }

    public static Bitmap getBitmap(File directory, String name)
    {
        Bitmap bitmap = null;
        try
        {
            FileInputStream inputStream = new FileInputStream(new File(directory, name));
            bitmap = getBitmap(inputStream);
        }
        catch (Exception ex)
        {
            logf("App.getBitmap() exception for file named %s: %s", directory + "/" + name, ex.toString());
        }
        return bitmap;
    }

    public static boolean containsAsset(String name)
    {
        try
        {
            //noinspection ConstantConditions
            CONTEXT.getResources().getAssets().open(name).close();
            return true;
        }
        catch (Exception ex) { return false; }
    }

    public static byte[] readAssetBytes(String name)
    {
        byte[] data = null;
        try
        {
            InputStream inputStream = CONTEXT.getAssets().open(name);
            data = readBytes(inputStream);
        }
        catch (Exception ex)
        {
            logf("App.readAssetBytes() exception for asset named %s: %s", name, ex.toString());
        }
        return data;
    }

    public static Bitmap getAssetBitmap(String name)
    {
        Bitmap bitmap = null;
        try
        {
            InputStream inputStream = CONTEXT.getAssets().open(name);
            bitmap = getBitmap(inputStream);
        }
        catch (Exception ex)
        {
            logf("App.getAssetBitmap() exception for asset named %s: %s", name, ex.toString());
        }
        return bitmap;
    }

    /**
     * getIdentifier returns 0 when the package has no drawable with that name.
     */
    public static int getDrawableResourceID(String name)
    {
        return getDrawableResourceID(name, CONTEXT.getPackageName());
    }

    public static int getDrawableResourceID(String name, String packageName)
    {
        return CONTEXT.getResources().getIdentifier(name, "drawable", packageName);
    }

    public static void playClickSound()
    {
        AudioManager audioManager = (AudioManager) CONTEXT.getSystemService(Context.AUDIO_SERVICE);
        // Plays the key click sound effect through the system audio service.
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }
}
