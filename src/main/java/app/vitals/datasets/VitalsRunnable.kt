package app.vitals.datasets

/**
 * Work posted to the main looper by the dataset screen: 0 draws the rows once they are all in
 * place and shows the form, any other code shows the progress view while the score is calculated.
 */
class VitalsRunnable(private val owner: VitalsDatasetFragment, private val kind: Int) : Runnable {

    override fun run() {
        if (kind == 0) {
            owner.datasetAdapter?.renderDataset(owner)
            owner.hideLoading()
        } else {
            owner.showProgress()
        }
    }
}
