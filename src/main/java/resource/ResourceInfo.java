/*
 * Holds a resource's name, version, size and md5 as strings, filled from a JSON object, from a
 * manifest file found by name and version, or by the version-only constructor with a fixed name.
 * loadFromFile reads the file and hands its JSON to parseJson, so name and version must already be
 * set when it is called. The final type picks the toString format.
 */
package resource;

import android.content.Context;

import app.util3.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata of a resource: name, version, size and md5 checksum.
 */
public final class ResourceInfo {

    public String md5;

    public String name;

    public String version;

    public String size;

    /**
     * Set only by a constructor; 0 selects the labelled toString format, and the version-only
     * constructor uses 1.
     */
    public final int type;

    public ResourceInfo(int type) {
        this.type = type;
    }

    /**
     * Parses a ResourceInfo object from a JSON object.
     */
    public void parseJson(JSONObject resourceObj) {
        // name, version and size are required; a missing one throws, which stops parsing, so
        // fields assigned before it keep their new values and the rest stay as they were.
        try {
            this.name = resourceObj.getString("name");
            this.version = resourceObj.getString("version");
            this.size = resourceObj.getString("size");
            // A missing md5 becomes the empty string rather than null.
            if (resourceObj.has("md5")) {
                this.md5 = resourceObj.getString("md5");
            } else {
                this.md5 = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one of the four fields is non-null and non-empty; an instance from the
     * int constructor returns false.
     */
    public boolean hasAnyData() {
        return (name != null && name.length() != 0)
                || (version != null && version.length() != 0)
                || (size != null && size.length() != 0)
                || (md5 != null && md5.length() != 0);
    }

    /**
     * Loads resource info from a saved manifest JSON file.
     */
    public void loadFromFile(Context context) {
        String path = AppUtils.getManifestPath(context, name, version);
        File file = new File(path);
        String content = null;

        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
            StringBuilder builder = new StringBuilder();
            // Lines are joined with no separator, so the file's line breaks are dropped.
            String line = reader.readLine();

            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }

            reader.close();
            fis.close();
            content = builder.toString();
        } catch (IOException e) {
            // File not found or read error
        }

        // A missing or unreadable file leaves every field unchanged.
        if (content == null) {
            return;
        }

        try {
            JSONObject json = new JSONObject(content);
            parseJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Type 0 prints name, version, size and md5 under the labels id, ext, fullpath and module;
        // any other type uses Object's default text.
        switch (type) {
            case 0:
                return "{" +
                        "id=" + name +
                        ", ext=" + version +
                        ", fullpath=" + size +
                        ", module=" + md5 +
                        "}";
            default:
                return super.toString();
        }
    }

    /**
     * Builds type 1 info with a fixed name, the given version, and empty size and md5.
     */
    public ResourceInfo(String version) {
        this.type = 1;
        this.name = "DIGISTATMOBILE";
        this.version = version;
        this.size = "";
        this.md5 = "";
    }
}
