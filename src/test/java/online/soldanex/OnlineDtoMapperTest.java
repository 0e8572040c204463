package online.soldanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.callbacks.ObjectCallback;
import app.common.Bed;
import app.common.CallbackHandler;
import app.diary.dataset.DatasetCollection;
import app.diary.model.DataSeries;
import app.diary.model.ParameterConfig;
import app.diary.model.SpecimenDataGroup;
import app.velrarel.OnlineChartRequest;
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDataAsRowDTO;
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientLabDataDTO;
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDataDTO;
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDetailsDTO;
import com.dorsaza.commonlib.network.http.HttpClient;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnlineDtoMapperTest {

    /** Decodes a web service reply body the way the online screens' requests do. */
    private static Object reply(Class<?> type, String json) {
        Object[] decoded = new Object[2];
        ObjectCallback callback = new ObjectCallback(type, 2);
        callback.handler = (data, error) -> { decoded[0] = data; decoded[1] = error; return null; };
        Response response = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(json, MediaType.get("application/json"))).build();
        HttpClient.handleResponse(new HttpClient("http://localhost/"), null, response, callback);
        assertNull(decoded[1]);
        return decoded[0];
    }

    @Test
    public void labReplyGivesOneRowPerParameterAndKeepsValuesThatShareATimestamp() {
        PatientLabDataDTO dto = (PatientLabDataDTO) reply(PatientLabDataDTO.class, "{\"patientID\":7,\"rows\":["
                + "{\"header\":{\"index\":1,\"parameterID\":5,\"unitID\":2,\"queryID\":9,\"parameterName\":\"K+\","
                + "\"unitName\":\"mmol/L\",\"range\":\" 3.5-5 \"},\"data\":["
                + "{\"value\":\"4.1\",\"clTmUTCMs\":1000,\"alarm\":false},{\"value\":\"5.9\",\"clTmUTCMs\":1000,\"alarm\":true},"
                + "{\"value\":\"4.4\",\"clTmUTCMs\":2000}]},"
                + "{\"header\":null,\"data\":[]}]}");
        ArrayList<ParameterConfig> rows = OnlineDtoMapper.mapPatientLabDataAsRow(dto);

        assertEquals(2, rows.size());
        ParameterConfig potassium = rows.get(0);
        assertEquals("5-2-9-3.5-5-1", potassium.getKey());
        assertEquals("mmol/L", potassium.getUnitName());
        assertEquals(3, potassium.getDataPoints().size());
        assertEquals(2, potassium.getDataByTimestamp().get(1000L).size());
        assertEquals(Integer.valueOf(2), potassium.getCountByTimestamp().get(1000L));
        assertTrue(potassium.getDataByTimestamp().get(1000L).get(1).isAlarm());
        assertFalse(potassium.getDataByTimestamp().get(2000L).get(0).isAlarm());
        assertEquals("0-0-0--0", rows.get(1).getKey());
        assertFalse(potassium.addDataPoint(potassium.getDataPoints().get(2), false));
    }

    @Test
    public void microReplyGroupsSpecimensByCollectionTimeAndKeepsRowsWithoutData() {
        PatientMicroDataDTO dto = (PatientMicroDataDTO) reply(PatientMicroDataDTO.class, "{\"rows\":["
                + "{\"header\":{\"index\":0,\"id\":\"BC\",\"text\":\"Blood culture\",\"code\":\"B\"},\"data\":["
                + "{\"specimenID\":\"S1\",\"clTmUTCMs\":5000,\"dshID\":3,\"isGermFound\":true},"
                + "{\"specimenID\":\"S2\",\"clTmUTCMs\":5000,\"dshID\":4},"
                + "{\"specimenID\":\"S3\",\"clTmUTCMs\":9000,\"dshID\":5,\"atLeastOneResultIsDefinitive\":true}]},"
                + "{\"header\":{\"index\":1,\"id\":\"UR\",\"text\":\"Urine\"}}]}");
        ArrayList<SpecimenDataGroup> groups = OnlineDtoMapper.mapPatientMicroData(dto);

        assertEquals(2, groups.size());
        SpecimenDataGroup blood = groups.get(0);
        assertEquals("Blood culture", blood.getText());
        assertEquals(3, blood.getItems().size());
        assertEquals(2, blood.getItemsByKey().get(5000L).size());
        assertEquals("S2", blood.getItemsByKey().get(5000L).get(1).specId);
        assertTrue(blood.getItems().get(0).germ);
        assertFalse(blood.getItems().get(1).germ);
        assertTrue(blood.getItems().get(2).definitive);
        assertEquals("", groups.get(1).getCode());
        assertTrue(groups.get(1).getItems().isEmpty());
    }

    @Test
    public void microDetailsCarryTheSpecimenHeaderAndItsExamsForTheDetailsDialog() {
        PatientMicroDetailsDTO dto = (PatientMicroDetailsDTO) reply(PatientMicroDetailsDTO.class, "{\"patientID\":7,\"id\":\"D1\","
                + "\"specimen\":{\"examsCount\":2,\"header\":{\"id\":\"H1\",\"specimenId\":\"S1\",\"text\":\"Blood culture\","
                + "\"code\":\"B\",\"collectionDateUTC\":\"2024-01-02T10:00:00Z\",\"index\":0},"
                + "\"exams\":[{\"examId\":\"E1\",\"code\":\"GRAM\",\"results\":[]}]}}");
        Bed details = OnlineDtoMapper.mapPatientMicroDetails(dto);

        CallbackHandler specimen = (CallbackHandler) details.third;
        OnlineChartRequest header = (OnlineChartRequest) specimen.getTarget();
        assertEquals("S1", header.url);
        assertEquals("H1", header.logTag);
        assertEquals("Blood culture", header.headers);
        assertEquals("2024-01-02T10:00:00Z", header.tags);
        assertEquals(1, ((ArrayList<?>) specimen.getArg()).size());
        assertNull(OnlineDtoMapper.mapPatientMicroDetails(null));
    }

    @Test
    public void patientDataRowsBecomeChartSeriesWithTheFirstPointAtEachTimestamp() {
        PatientDataAsRowDTO dto = (PatientDataAsRowDTO) reply(PatientDataAsRowDTO.class, "{\"rows\":["
                + "{\"header\":{\"parameterID\":12,\"unitID\":3,\"actualDeviceID\":5,\"actualDeviceChannel\":\"HR\","
                + "\"dataSource\":1,\"queryId\":0},\"data\":["
                + "{\"value\":\"80\",\"clTmUTCMs\":1000,\"alarm\":true},{\"value\":\"95\",\"clTmUTCMs\":1000},"
                + "{\"value\":\"82\",\"clTmUTCMs\":2000,\"edit\":true}]},"
                + "{\"header\":{\"parameterID\":13,\"dataSource\":7},\"data\":[]}],"
                + "\"queried\":[{\"parameterID\":12,\"unitID\":3}]}");
        DatasetCollection collection = OnlineDtoMapper.mapPatientDataAsRow(dto);

        DataSeries heartRate = collection.getDataSeries().get(0);
        assertEquals("0-12-3-5-HR", heartRate.getKey());
        assertEquals(2, heartRate.getDataPoints().size());
        assertEquals("80", heartRate.getDataPoints().get(0).getValue());
        assertTrue(heartRate.getDataPoints().get(0).isAlarm());
        assertTrue(heartRate.getDataPoints().get(1).isCritical());
        assertEquals("0-13-0-0-", collection.getDataSeries().get(1).getKey());
        assertEquals(1, collection.getQueriedTypes().size());
    }
}
