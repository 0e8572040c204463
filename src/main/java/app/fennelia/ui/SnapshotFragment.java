/*
 * Shows one device event snapshot for a bed and builds a chart panel for each waveform the server
 * sends back. onCreateView fills the patient header and styles the event's title, time and icon by
 * severity level and theme. It also sends a snapshot details request through the SCM module's
 * service. showDevices turns the details reply into one waveform request per entry.
 * showCommandResult takes each waveform reply and inflates a panel, colours it from the waveform
 * theme, converts its comma-separated samples into timed points with value bounds, and inserts it
 * into the container by sorting index. The sorting map, colour map and default style are read in
 * onCreateView and reused for every later panel. showDataMap replaces the sorting map, and two
 * callbacks rebuild the header when the matching patient or bed changes.
 */
package app.fennelia.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.archive.Logger2;
import app.backpress.GestureOffset;
import app.device.DeviceUtils;
import app.dispatch.CommandDispatcher;
import app.error.ErrorInfo;
import app.error.ServerError;
import app.geometry.ExtraItemSet;
import app.geometry.SnapshotDetails;
import app.geometry.AffineMatrix;
import app.scan2.DisplayStyle;
import settings.QuareriaSettings;
import app.ui.ItemViewHolder;
import app.ui.util2.DateUtils2;
import chart.ChartPoint;
import chart.ChartRenderer;
import core.BedInfo;
import device.DeviceEvent;
import device.EventStyle;
import toasts.ToastUtils;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.ui.snapshot.ui.SnapshotContainer;
import com.dorsaza.app.digistatmobile.modules.fennelia.ui.snapshot.ui.SnapshotLayoutView;
import com.dorsaza.app.digistatmobile.modules.fennelia.ui.snapshot.ui.SnapshotView;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SnapshotFragment extends AlarmBannerFragment
{
   /**
    * The tag comes from WaveformFragment, so this class's log lines appear under that name.
    */
   public static final String TAG = WaveformFragment.class.getSimpleName();
   
   public SnapshotContainer container = null;
   /**
    * Must be set before onCreateView, which reads its details, description, alarm code and end
    * flag without a null check.
    */
   public DeviceEvent snapshot = null;
   /**
    * Cleared at the start of showDevices and extended by one time range per panel built in
    * showCommandResult.
    */
   public ArrayList waveformItems = new ArrayList();
   public ArrayList waveformsLimits;
   
   /**
    * Maps a waveform param id to an Integer sort index; replaced by the activity's list in
    * onCreateView and by showDataMap.
    */
   public HashMap sortingOrder = new HashMap();
   /**
    * Maps a param id to its DisplayStyle; the entry keyed "0" becomes defaultColors, the fallback
    * for params without their own entry.
    */
   public HashMap waveformColors = new HashMap();
   public DisplayStyle defaultColors = null;
   
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, parent, savedInstanceState);
      
      View root = inflater.inflate(2131493157, parent, false);
      
      anonymizer = new ItemViewHolder(root);
      if (activity.serviceHelper.service.isAnonymized())
      {
         // The header shows the bed item when the service is anonymized, and the patient
         // otherwise; onError and onModuleLoaded repeat this same choice.
         anonymizer.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
      }
      else
      {
         anonymizer.showPatient(getContext(), activity.patientFormat, currentBed);
      }
      
      waveformItems = new ArrayList();
      container = (SnapshotContainer) root.findViewById(2131297827);
      // The container gets the limits before any panel exists, because every panel later copies
      // the container's limits.
      container.setWaveformsLimits(waveformsLimits);
      
      sortingOrder = activity.getWaveformSortingList();
      waveformColors = activity.getWaveformTheme();
      if (waveformColors.containsKey("0"))
      {
         defaultColors = (DisplayStyle) waveformColors.get("0");
      }
      else
      {
         defaultColors = null;
      }
      
      Logger2.debug(TAG, "onCreate::requestSnapshotDetails");
      // The details request is sent only when the snapshot carries details. Each entry in the
      // reply leads to a separate waveform request in showDevices.
      if (snapshot.details != null)
      {
         // The waveform id is placed inside a CDATA section of the request's XML body.
         String waveformId = snapshot.details.extra;
         SCMModule module = activity.scmModule;
         // Without the module the request is not sent and only a warning is logged.
         if (module == null)
         {
            Locale.getDefault();
            Logger2.warn("SCMActivity", "requestSnapshotDetails: WARN: module is null");
         }
         else
         {
            Logger2.verbose("SCMModule", "requestSnapshotDetails WaveformId=" + waveformId);
            ((DGMService) module.serviceHolder.holder).sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>SMARTCENTRALMOBILE</SourceModule><DestinationModule>FenneLiaMobileManager</DestinationModule><Command>GetDeviceSnapshotsDetails_RQ</Command><Body><GetDeviceSnapshotsDetails><WaveformId><![CDATA["
                  + waveformId + "]]></WaveformId></GetDeviceSnapshotsDetails></Body></MobileMessage>");
         }
      }
      
      TextView serialText = (TextView) root.findViewById(2131298070);
      // The serial is written only when details exist; otherwise the layout's own text stays.
      if (snapshot.details != null)
      {
         serialText.setText(String.format(snapshot.details.serial));
      }
      
      ImageView icon = (ImageView) root.findViewById(2131297109);
      TextView titleText = (TextView) root.findViewById(2131297992);
      TextView timeText = (TextView) root.findViewById(2131297993);
      
      titleText.setText(snapshot.description);
      timeText.setText(snapshot.getDisplayText(getContext()));
      
      // Levels 5, 4 and 3 use bold text and their own icon pairs, where the end flag picks the
      // second icon of the pair. Other levels and unknown codes use normal text with the base
      // colour, but each of these two cases has its own icon.
      int code = snapshot.alarmCode;
      EventStyle style = (EventStyle) DeviceEvent.LEVELS_BY_CODE.get(code);
      if (style != null)
      {
         switch (style.level)
         {
            case 5:
               titleText.setTypeface(null, Typeface.BOLD);
               timeText.setTypeface(null, Typeface.BOLD);
            
               // Under this theme all three alarm levels share one text colour; without it each
               // level has its own.
               if (QuareriaSettings.getInstance(getContext()).duhTheme)
               {
                  if (!snapshot.end)
                     icon.setImageResource(2131231412);
                  else
                     icon.setImageResource(2131231414);
               
                  titleText.setTextColor(getContext().getResources().getColor(2131099894));
                  timeText.setTextColor(getContext().getResources().getColor(2131099894));
               }
               else
               {
                  if (!snapshot.end)
                     icon.setImageResource(2131231411);
                  else
                     icon.setImageResource(2131231409);
               
                  titleText.setTextColor(getContext().getResources().getColor(2131099882));
                  timeText.setTextColor(getContext().getResources().getColor(2131099882));
               }
               break;
            
            case 4:
               titleText.setTypeface(null, Typeface.BOLD);
               timeText.setTypeface(null, Typeface.BOLD);
            
               if (QuareriaSettings.getInstance(getContext()).duhTheme)
               {
                  if (!snapshot.end)
                     icon.setImageResource(2131231465);
                  else
                     icon.setImageResource(2131231467);
               
                  titleText.setTextColor(getContext().getResources().getColor(2131099894));
                  timeText.setTextColor(getContext().getResources().getColor(2131099894));
               }
               else
               {
                  if (!snapshot.end)
                     icon.setImageResource(2131231464);
                  else
                     icon.setImageResource(2131231462);
               
                  titleText.setTextColor(getContext().getResources().getColor(2131099892));
                  timeText.setTextColor(getContext().getResources().getColor(2131099892));
               }
               break;
            
            case 3:
               titleText.setTypeface(null, Typeface.BOLD);
               timeText.setTypeface(null, Typeface.BOLD);
            
               if (QuareriaSettings.getInstance(getContext()).duhTheme)
               {
                  if (!snapshot.end)
                     icon.setImageResource(2131231505);
                  else
                     icon.setImageResource(2131231507);
               
                  titleText.setTextColor(getContext().getResources().getColor(2131099894));
                  timeText.setTextColor(getContext().getResources().getColor(2131099894));
               }
               else
               {
                  if (!snapshot.end)
                     icon.setImageResource(2131231504);
                  else
                     icon.setImageResource(2131231502);
               
                  titleText.setTextColor(getContext().getResources().getColor(2131099890));
                  timeText.setTextColor(getContext().getResources().getColor(2131099890));
               }
               break;
            
            default:
               titleText.setTypeface(null, Typeface.NORMAL);
               timeText.setTypeface(null, Typeface.NORMAL);
               
               titleText.setTextColor(getContext().getResources().getColor(2131099894));
               timeText.setTextColor(getContext().getResources().getColor(2131099894));
               icon.setImageResource(2131231496);
               break;
         }
      }
      else
      {
         titleText.setTypeface(null, Typeface.NORMAL);
         timeText.setTypeface(null, Typeface.NORMAL);
         
         titleText.setTextColor(getContext().getResources().getColor(2131099894));
         timeText.setTextColor(getContext().getResources().getColor(2131099894));
         icon.setImageResource(2131231472);
      }
      
      
      return root;
   }
   
   
   /*
   * Callback methods
   */
   
   @Override
   public void showDevices(ArrayList waveforms, ServerError error)
   {
      // An error shows a toast and sends no waveform requests, leaving the list empty.
      waveformItems.clear();
      
      if (error != null)
      {
         ToastUtils.showToast(getContext(), getString(2131952569));
         return;
      }
      
      // Each details entry yields one request carrying its waveform id and param id. A missing
      // module is checked per entry, and that entry is skipped with a warning.
      for (SnapshotDetails details : (ArrayList<SnapshotDetails>) waveforms)
      {
         String waveformId = details.waveformId;
         String paramId = details.param;
         SCMModule module = activity.scmModule;
         if (module == null)
         {
            Locale.getDefault();
            Logger2.warn("SCMActivity", "requestSnapshotWaveform: WARN: module is null");
            continue;
         }
         
         Logger2.verbose("SCMModule", "requestSnapshotDetails WaveformId=" + waveformId + " ParamId=" + paramId);
         ((DGMService) module.serviceHolder.holder).sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>SMARTCENTRALMOBILE</SourceModule><DestinationModule>FenneLiaMobileManager</DestinationModule><Command>GetSnapshotParamWaveform_RQ</Command><Body><GetSnapshotParamWaveform><WaveformId><![CDATA["
               + waveformId + "]]></WaveformId><ParamId><![CDATA[" + paramId
               + "]]></ParamId></GetSnapshotParamWaveform></Body></MobileMessage>");
      }
   }
   
   @Override
   public void showCommandResult(ExtraItemSet timeRange, ErrorInfo error)
   {
      if (error != null)
      {
         ToastUtils.showToast(getContext(), getString(2131952570));
         return;
      }
      
      // The sort index starts at -1. A numeric param becomes param + 10000000, e.g. "42" gives
      // 10000042, and an entry in sortingOrder replaces that value. A non-numeric param with no
      // sorting entry stays at -1, and a null or empty param also leaves colors null.
      int index = -1;
      DisplayStyle colors = null;
      
      String paramId = timeRange.param;
      if ((paramId != null) && (!paramId.isEmpty()))
      {
         try
         {
            index = Integer.parseInt(timeRange.param);
            index += 10000000;
         }
         catch (Exception ex)
         {
            String old = TAG;
            Locale.getDefault();
            Logger2.warn(old, "onSCMWaveforms: integer parse error on paramId=" + timeRange.param);
         }
         
         if (sortingOrder.containsKey(timeRange.param))
         {
            index = ((Integer) sortingOrder.get(timeRange.param));
         }
         
         if (waveformColors.containsKey(timeRange.param))
         {
            colors = (DisplayStyle) waveformColors.get(timeRange.param);
         }
         else
         {
            // Params without their own style fall back to the "0" style, which may itself be null.
            colors = (defaultColors == null) ? null : defaultColors;
         }
      }
      
      // Build the waveform view
      SnapshotContainer target = container;
      // Inflated without a root; layout params come from the container's addView at the end.
      View view = target.layoutInflater.inflate(2131493372, null);
      SnapshotLayoutView layoutView = (SnapshotLayoutView) view.findViewById(2131297828);
      layoutView.setWaveformsLimits(target.waveformsLimits);
      layoutView.timeRange = timeRange;
      layoutView.waveformsView = colors;
      
      // Each non-empty colour string is parsed with Color.parseColor. When parsing fails, the
      // fallbacks are -1, -16777216 and -65536, the ARGB ints of Color.WHITE, Color.BLACK and
      // Color.RED. Empty strings leave the panel's existing values.
      if (colors != null)
      {
         if (!colors.backColor.isEmpty())
         {
            try
            {
               layoutView.greenColor = Color.parseColor(layoutView.waveformsView.backColor);
            }
            catch (Exception ex)
            {
               layoutView.greenColor = -1;
            }
         }
         
         if (!layoutView.waveformsView.foreColor.isEmpty())
         {
            try
            {
               layoutView.lineColor = Color.parseColor(layoutView.waveformsView.foreColor);
            }
            catch (Exception ex)
            {
               layoutView.lineColor = -16777216;
            }
         }
         
         if (!layoutView.waveformsView.cursorColor.isEmpty())
         {
            try
            {
               layoutView.redColor = Color.parseColor(layoutView.waveformsView.cursorColor);
            }
            catch (Exception ex)
            {
               layoutView.redColor = -65536;
            }
         }
         
         if (!layoutView.waveformsView.fontColor.isEmpty())
         {
            try
            {
               layoutView.blackColor = Color.parseColor(layoutView.waveformsView.fontColor);
            }
            catch (Exception ex)
            {
               layoutView.blackColor = -16777216;
            }
         }
      }
      
      // These colours go to the views held before the panel is rebuilt below; the same colours are
      // applied again to the newly found views after inflation.
      TextView limitsText = layoutView.subtitleView;
      if (limitsText != null)
      {
         limitsText.setTextColor(layoutView.blackColor);
      }
      
      TextView titleText = layoutView.titleView;
      if (titleText != null)
      {
         titleText.setTextColor(layoutView.blackColor);
      }
      
      ChartRenderer drawer = layoutView.snapshotDrawer;
      if (drawer != null)
      {
         drawer.configure(layoutView.lineColor, layoutView.greenColor);
      }
      
      // The panel's children are cleared and refilled from the tablet or phone layout, chosen by
      // DeviceUtils.isTablet.
      layoutView.removeAllViews();
      LayoutInflater layoutInflater = (LayoutInflater) layoutView.getContext().getSystemService("layout_inflater");
      if (DeviceUtils.isTablet())
      {
         layoutInflater.inflate(2131493374, layoutView);
      }
      else
      {
         layoutInflater.inflate(2131493373, layoutView);
      }
      
      // A fresh renderer replaces the panel's previous drawer. Its paint is a 3-pixel stroke in
      // its default colour, and it is then configured with the panel's line and background
      // colours.
      ChartRenderer renderer = new ChartRenderer();
      renderer.canvas = null;
      renderer.buffer = null;
      renderer.width = -1;
      renderer.height = -1;
      renderer.color = -16777216;
      renderer.backgroundColor = -1;
      renderer.bounds = null;
      Paint paint = new Paint();
      paint.setColor(renderer.color);
      paint.setStrokeWidth(3.0F);
      paint.setStyle(Paint.Style.STROKE);
      renderer.paint = paint;
      layoutView.snapshotDrawer = renderer;
      renderer.configure(layoutView.lineColor, layoutView.greenColor);
      
      layoutView.titleView = (TextView) layoutView.findViewById(2131298071);
      layoutView.subtitleView = (TextView) layoutView.findViewById(2131298069);
      layoutView.snapshotView = (SnapshotView) layoutView.findViewById(2131298210);
      layoutView.snapshotView.setSnapshotDrawer(layoutView.snapshotDrawer);
      layoutView.snapshotView.setSnapshotInitListener(layoutView.initListener);
      
      limitsText = layoutView.subtitleView;
      if (limitsText != null)
      {
         limitsText.setTextColor(layoutView.blackColor);
      }
      
      titleText = layoutView.titleView;
      if (titleText != null)
      {
         titleText.setTextColor(layoutView.blackColor);
      }
      
      layoutView.titleView.setText(layoutView.timeRange.description);
      
      // Time and value bounds of the waveform
      AffineMatrix range = new AffineMatrix();
      // Start values: the maximum starts at the most negative float and the minimum at the
      // largest float. The limits text is shown only if both have moved off these values.
      range.scaleX = -3.4028234663852886E38;
      // The matrix fields are reused as bounds. scaleX holds the maximum value, skewY the minimum
      // and skewX their span. translateX holds the start time in ms, scaleY the end time and
      // translateY the duration.
      range.skewY = 3.4028234663852886E38;
      range.skewX = -1.0;
      range.scaleY = -9.223372036854776E18;
      range.translateX = 9.223372036854776E18;
      range.translateY = -1.0;
      layoutView.snapshotData = range;
      // Both times are parsed with milliseconds; for example, a start of 12:00:00.000 and an end
      // of 12:00:10.000 give a duration of 10000 ms.
      range.translateX = DateUtils2.parseDate(layoutView.timeRange.startTime, "yyyy-MM-dd'T'HH:mm:ss.SSS").getTime();
      range.scaleY = DateUtils2.parseDate(layoutView.timeRange.endTime, "yyyy-MM-dd'T'HH:mm:ss.SSS").getTime();
      range.translateY = range.scaleY - range.translateX;
      layoutView.points = new ArrayList<>();
      
      // The expected sample count is (int) duration * samplesPerSec / 1000 in integer arithmetic,
      // and the step is the duration divided by it. For example, 10000 ms at 250 samples per
      // second gives 2500 samples and a step of 4 ms.
      int sampleCount = Integer.parseInt(layoutView.timeRange.samplesPerSec);
      double duration = range.translateY;
      double step = duration / ((int) duration * sampleCount / 1000);
      double time = range.translateX;
      double scale = 1.0;
      // The scale stays 1.0 when the value is missing or unparsable.
      try
      {
         scale = Double.parseDouble(layoutView.timeRange.scale);
      }
      catch (Exception ex)
      {
         // keep the default scale
      }
      
      List limits = layoutView.waveformsLimits;
      boolean hasLimits = false;
      // A limit matches when both the param id and the unit id parse to integers equal to its
      // offsetX and offsetY. The matched limit fixes the maximum and minimum and turns off
      // sample-based bounds; if several match, the last one wins.
      if ((limits != null) && !limits.isEmpty())
      {
         for (GestureOffset limit : (List<GestureOffset>) layoutView.waveformsLimits)
         {
            if (idEquals(layoutView.timeRange.param, limit.offsetX) && idEquals(layoutView.timeRange.uomId, limit.offsetY))
            {
               range.scaleX = limit.scaleX;
               range.skewY = limit.scaleY;
               hasLimits = true;
            }
         }
      }
      
      String samples = layoutView.timeRange.label;
      if (samples != null)
      {
         // Each sample is multiplied by the scale; for example, "1.5,2,0.5" with scale 2 gives 3,
         // 4 and 1. Without limits these set the maximum to 4 and the minimum to 1.
         String[] values = samples.split(",");
         for (int i = 0; i < values.length; i++)
         {
            float value = Float.parseFloat(values[i]) * (float) scale;
            if (!hasLimits)
            {
               double sample = value;
               if (range.scaleX < sample)
               {
                  range.scaleX = sample;
               }
               if (range.skewY > sample)
               {
                  range.skewY = sample;
               }
            }
            
            // When exactly the expected number of values for the window arrive, the last point is
            // pinned to endTime, so the chart ends on the window edge despite step rounding.
            if ((i == values.length - 1) && (values.length == (int) duration * sampleCount / 1000))
            {
               layoutView.points.add(new ChartPoint(range.scaleY, value));
            }
            else
            {
               layoutView.points.add(new ChartPoint(time, value));
            }
            // Time advances by one step per sample, including the pinned last one.
            time += step;
         }
      }
      
      // The span is maximum minus minimum, e.g. 4 - 1 = 3 in the sample example above; the drawer
      // reads these bounds.
      range.skewX = range.scaleX - range.skewY;
      layoutView.snapshotDrawer.bounds = range;
      
      // Up to four decimals are shown, with trailing zeros dropped: 3.14159 prints as "3.1416" and
      // 2.5 as "2.5".
      NumberFormat format = new DecimalFormat("#.####");
      if ((range.scaleX != -3.4028234663852886E38) && (range.skewY != 3.4028234663852886E38))
      {
         layoutView.subtitleView.setText(String.format(layoutView.getContext().getString(2131952793), format.format(range.scaleX),
               format.format(range.skewY), layoutView.timeRange.paramUoM));
      }
      
      // Find the sorted position of the new waveform
      int insertAt;
      // childViews keeps a sorted list of the indexes already placed. The panel goes before the
      // first index strictly greater than its own, or at the end of that list when none is
      // greater. For example, [3, 10000042] with a new index 7 finds position 1, and the list
      // becomes [3, 7, 10000042]. An empty list or a negative index appends with -1, and a
      // negative index is not recorded.
      if (index >= 0)
      {
         ArrayList indexes = target.childViews;
         if (indexes.size() != 0)
         {
            int position = 0;
            boolean found = false;
            for (int i = 0; (i < indexes.size()) && !found; i++)
            {
               if ((Integer) indexes.get(i) > index)
               {
                  position = i;
                  found = true;
               }
            }
            indexes.add(Integer.valueOf(index));
            Collections.sort(indexes);
            insertAt = found ? position : indexes.size() - 1;
         }
         else
         {
            indexes.add(Integer.valueOf(index));
            insertAt = -1;
         }
      }
      else
      {
         insertAt = -1;
      }
      
      target.addView(view, insertAt);
      // A repeated param overwrites its map entry.
      target.waveformsByName.put(timeRange.param, layoutView);
      
      waveformItems.add(timeRange);
   }
   
   @Override
   public void showDataMap(HashMap map)
   {
      Logger2.verbose(TAG, "onSCMWaveformsSortingListChange");
      
      // An unchanged map does nothing; otherwise a copy replaces the contents and a confirmation
      // dialog is shown.
      if (true == sortingOrder.equals(map))
      {
         return;
      }
      
      sortingOrder.clear();
      sortingOrder.putAll(new HashMap(map));
      
      activity.connectionHelper.showConfirmDialog(getString(2131952355), new CommandDispatcher(15, this));
   }
   
   @Override
   public void onError(String patientId)
   {
      Logger2.verbose(TAG, "onPatientEdited: patientID=" + patientId);
      
      // Only an edit to this bed's patient, compared ignoring case, rebuilds the header from the
      // fragment's current view.
      if (currentBed.item.hasBed() && currentBed.item.bed.patientId.equalsIgnoreCase(patientId))
      {
         anonymizer = new ItemViewHolder(getView());
         
         if (activity.serviceHelper.service.isAnonymized())
         {
            anonymizer.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
         }
         else
         {
            anonymizer.showPatient(getContext(), activity.patientFormat, currentBed);
         }
      }
   }
   
   
   /*
   * Callback methods
   */
   
   @Override
   public void onModuleLoaded(BedInfo bed)
   {
      // Bed ids are compared exactly here, unlike the case-insensitive checks elsewhere; a
      // different bed is only logged.
      if (currentBed.item.getBedId().equals(bed.id))
      {
         Logger2.verbose(TAG, "onBedInfoUpdate: bed=" + bed);
         
         anonymizer = new ItemViewHolder(getView());
         
         if (activity.serviceHelper.service.isAnonymized())
         {
            anonymizer.showItem(currentBed.item, activity.serviceHelper.service.isAnonymized());
         }
         else
         {
            anonymizer.showPatient(getContext(), activity.patientFormat, currentBed);
         }
      }
      else
      {
         Locale.getDefault();
         Logger2.verbose(TAG, "onBedInfoUpdate: ignored because current bed id is #" + currentBed.item.getBedId() + ". bed=" + bed);
      }
   }
   
   /**
    * Parses the id as an int and compares it with the double. "12" against 12.0 is true, and
    * against 12.5 is false. A non-numeric or null id throws NumberFormatException inside parseInt
    * and gives false.
    */
   private static boolean idEquals(String id, double value)
   {
      try
      {
         return Integer.parseInt(id) == value;
      }
      catch (NumberFormatException ex)
      {
         return false;
      }
   }
}
