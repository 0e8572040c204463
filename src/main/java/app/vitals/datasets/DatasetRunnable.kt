/*
 * Runs one of three UI steps on a VitalsDatasetFragment, chosen by the integer action given at
 * construction. Because the body runs inside with(fragment), bare names such as datasetAdapter,
 * hideLoading and vtActivity resolve against that fragment. Action 0 starts rendering, and action
 * 1 does the work that follows a completed load. Any other value only swaps the edit panel for the
 * loading view on score datasets. The first two actions dereference datasetAdapter with !!, so it
 * must be set before either runs.
 */
package app.vitals.datasets

import android.view.View

import app.archive.Logger2
import helpers.ToastUtils
import app.vitals.row.ParameterRow
import com.dorsaza.app.digistatmobile.R

class DatasetRunnable(private val fragment: VitalsDatasetFragment,
                      private val action: Int
) : Runnable {

    override fun run() {

        with(fragment) {

            when (action) {
                ACTION_START_RENDERER -> {
                    Logger2.verbose(TAG, "_renderDataset::start")
                    datasetAdapter!!.renderDataset(fragment)
                }

                ACTION_LOAD_COMPLETE -> {

                    Logger2.verbose(TAG, "_renderDataset::RenderCompleteListener::onCompleted::run")

                    // Every component is cast to ParameterRow, so any other component type throws
                    // ClassCastException; a row with a null item requests with an empty id.
                    val it = datasetAdapter!!.componentIterator()

                    while (it.hasNext()) {

                        val row = it.next() as ParameterRow
                        datasetAdapter!!.requestSubitem(
                            row.item?.id ?: "",
                            row.lastIndex
                        )
                    }

                    hideLoading()

                    // The empty check comes after hideLoading, so an empty dataset shows a warning
                    // toast and then leaves the screen through the back dispatcher; with no
                    // activity neither happens and only the log is written.
                    if (datasetAdapter!!.components.isEmpty()) {
                        vtActivity?.also {
                            ToastUtils.show(it, getString(R.string.warn_empty_dataset))
                        }
                        vtActivity?.onBackPressedDispatcher?.onBackPressed()
                        Logger2.info(TAG, "_renderDataset:setRenderCompleteListener: WARN: no items in dataset!")
                    }
                }

                else -> {
                    if (isScoreDataset) {
                        editPanel?.visibility = View.GONE
                        loadingView?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    companion object {
        const val ACTION_START_RENDERER: Int = 0
        const val ACTION_LOAD_COMPLETE: Int = 1
    }
}
