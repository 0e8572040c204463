package app.diary.dataset

import app.diary.model.DataSeries
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.OLQueriedType

/**
 * What a chart widget holds for one patient: the queries it made and the data series that came
 * back.
 */
class DatasetCollection {
    val queriedTypes = ArrayList<OLQueriedType>()
    val dataSeries = ArrayList<DataSeries>()
}
