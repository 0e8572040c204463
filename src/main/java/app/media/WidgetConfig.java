/*
 * Holds a widget's size, colours and data source, and turns them into a JSON object or a short
 * text. Mode 1 fills both colours and sets dataSource to ParameterType.UNKNOWN, while any other
 * mode leaves them null and width and height stay 0 until set.
 */
package app.media;

import com.dorsaza.app.digistatmobile.modules.online.item.OLWidgetParameter;

import java.util.ArrayList;
import java.util.Arrays;

import app.diary.model.ParameterType;
import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConfig
{
    public int width, height;
    public final int mode;
    public String backgroundColorDark, backgroundColorLight;
    public Object dataSource;

    public WidgetConfig(int mode)
    {
        this.mode = mode;
        switch (mode)
        {
            case 1:
                this.backgroundColorDark = "#333333";
                this.backgroundColorLight = "#999999";
                this.dataSource = ParameterType.UNKNOWN;
                return;
            default:
                return;
        }
    }

    public ArrayList getParameters()
    {
        throw new NotImplementedException();
    }

    public OLWidgetParameter createParameter(int x, int y)
    {
        throw new NotImplementedException();
    }

    /**
     * Builds a fresh object on each call. org.json's put drops a key whose value is null, so
     * outside mode 1 the colour and dataSource keys are absent unless set; the parameters array is
     * written empty.
     */
    public JSONObject toJson()
    {
        try
        {
            final JSONArray jsonArrayWidgetParameter = new JSONArray();

            final JSONObject jsonObjectWidget = new JSONObject();
            jsonObjectWidget.put("background_color_dark", this.backgroundColorDark);
            jsonObjectWidget.put("background_color_light", this.backgroundColorLight);
            jsonObjectWidget.put("width", this.width);
            jsonObjectWidget.put("height", this.height);
            jsonObjectWidget.put("dataSource", dataSource);
            jsonObjectWidget.put("parameters", jsonArrayWidgetParameter);

            return jsonObjectWidget;
        }
        catch(Throwable t)
        {
            // Writing throw here lets the compiler see the method cannot fall through, while
            // rethrow passes the original exception on unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Describes data source and size of the widget.
     * @return data source and size as String
     */
    @Override
    public String toString()
    {
        switch (mode)
        {
            case 1:
                // With width 200 and height 100 this yields "dataSource: ", the data source's
                // text, then ", size: 200x100".
                return String.format("dataSource: %s, size: %dx%d",
                        Arrays.copyOf(new Object[]{dataSource, width, height}, 3));
            default:
                return super.toString();
        }
    }

    public ArrayList getDataSources()
    {
        throw new NotImplementedException();
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, so a checked exception such as
        // JSONException escapes undeclared; the unchecked cast does no runtime check.
        throw (T) thrown;
    }
}
