/*
 * Function object returning an iterator over a DatasetItemMediaDTO array that keeps the element
 * type.
 */
package app.iterator

import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetItemMediaDTO

object MediaArrayIteratorRef : (Array<DatasetItemMediaDTO>) -> Iterator<DatasetItemMediaDTO> {
    override fun invoke(p1: Array<DatasetItemMediaDTO>) = p1.iterator()
}
