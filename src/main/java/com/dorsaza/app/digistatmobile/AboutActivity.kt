/*
 * Builds the About screen from product data in the ProductVersion.bin asset, and shows a demo-mode
 * label once the service binds. onCreate reads the asset through readProductBin, which decodes and
 * decrypts its first line. It then tries readProductVersionXml on the result and, if that returns
 * null, splits the text into lines with parseStringToEntity and reads six fixed fields. The
 * resulting ProductInfo decides which views are filled and which are hidden; it is null when
 * nothing could be read or FileUtils asks to hide it. The versionHolder field supplies both the
 * log tag and the object that decrypts the asset text.
 */
package com.dorsaza.app.digistatmobile

import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorsaza.app.digistatmobile.modules.auth.AuthModule
import app.device.DeviceUtils
import app.util.ToastUtils
import app.ui.util2.FileUtils
import app.lifecycle.ActivityLifecycleTracker
import app.cynelio.domain.ClickHandler
import app.archive.Logger2
import app.dgm.util.DgmDispatcher
import product.ProductParam
import product.SuiteInfo
import productinfo.ProductInfo
import app.error.ErrorInfo
import settings.QuareriaSettings
import app.analytics.recorder.EventRecorder
import app.collections.ViewUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StringReader
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Locale
import java.util.regex.Pattern
import org.xmlpull.v1.XmlPullParserFactory

/**
 * "About Quareria Mobile" section. It contains information about the APP, such as the name, serial number...
 */
class AboutActivity : BaseActivity() {
    /**
     * Assigned in onCreate after setContentView and read by onServiceBound, so onServiceBound
     * needs onCreate to have run first or the lateinit access throws.
     */
    lateinit var demoMode: TextView

    /**
     * Its first component is cast to String and used as the log tag. Its second is cast to
     * DgmDispatcher and decrypts the asset text. Either cast throws if the stored type differs.
     */
    val versionHolder = DgmDispatcher(0)

    /**
     * Shows the label only when the Auth module's authorizationType equals DEMO ignoring case, so
     * demo or Demo also match, and it never hides the label again. The !! operators and the cast
     * throw if the service, its registry or the Auth module is missing.
     */
    public override fun onServiceBound(binding: ErrorInfo?) {
        super.onServiceBound(null)

        val module: AuthModule = serviceHelper!!.service.moduleRegistry!!.getModule("Auth") as AuthModule
        val authorizationType = module.authorizationType
        if (!authorizationType.isNullOrEmpty() && module.authorizationType
                .equals("DEMO", ignoreCase = true)
        ) {
            demoMode.visibility = View.VISIBLE
        }
    }

    public override fun onCreate(bundle: Bundle?) {
        EventRecorder.trackEntry(ActivityLifecycleTracker(this, 18))
        super.onCreate(bundle)
        // At creation the system UI is hidden only where isSh1 is true, while onWindowFocusChanged
        // hides it on every device whenever focus returns.
        val sh1 = DeviceUtils.isSh1()
        ToastUtils.applyWindowStyle(this)
        if (sh1) {
            ToastUtils.hideSystemUi(this)
        }

        val tag = versionHolder.first as String
        // readProductBin returns null when the asset cannot be opened or read, and an empty string
        // when there is no first line or decryption yields null. Both skip XML parsing and leave
        // productInfo null.
        val sb = readProductBin(tag)
        val profile = if (sb != null && sb.isNotEmpty()) {
            readProductVersionXml(sb, tag)
        } else {
            null
        }

        // Line splitting runs only when there is text but the XML parser returned null. Example:
        // "N\nV\nB\nI\nM\nU" gives six elements and infoType 1 with name N through udi U; lines
        // past the sixth are ignored. Five lines plus a trailing newline also reach six elements,
        // with an empty udi.
        val productInfo = if (sb != null && sb.isNotEmpty() && profile == null) {
            val parseStringToEntity = parseStringToEntity(sb)
            if (parseStringToEntity.size >= 6) {
                val pi = ProductInfo(2)
                // infoType 1 marks the plain-text source; the display code below fills its views
                // only for infoType 2.
                pi.infoType = 1

                val suite = pi.holder as SuiteInfo
                suite.name = parseStringToEntity[0]
                suite.version = parseStringToEntity[1]
                suite.buildDate = parseStringToEntity[2]
                suite.ifuId = parseStringToEntity[3]
                suite.itemNumber = parseStringToEntity[4]
                // udi is taken from the sixth line.
                suite.udi = parseStringToEntity[5]
                // Left empty here, whereas the XML path fills value from SuiteDescription.
                suite.value = ""
                pi
            } else {
                // Fewer than six lines: the problem is logged, infoType is 0 and every field,
                // value included, becomes the localized unknown string.
                Logger2.error(
                    tag,
                    String.format(Locale.getDefault(), "readProductBin:: %s", "missing values")
                )

                val pi = ProductInfo(2)
                pi.infoType = 0

                val unknown = baseContext.getString(R.string.unknown)
                val suite = pi.holder as SuiteInfo
                suite.name = unknown
                suite.version = unknown
                suite.ifuId = unknown
                suite.buildDate = unknown
                suite.itemNumber = unknown
                suite.udi = unknown
                suite.value = unknown
                pi
            }
        } else {
            profile
        }

        // A true result from shouldHideProductInfo forces the no-information layout even when
        // product data was read.
        val pi2 = if (FileUtils.shouldHideProductInfo(baseContext)) null else productInfo

        setContentView(R.layout.product_info_activity)

        demoMode = findViewById(R.id.demoModeTextView)
        // Hidden by default; only onServiceBound makes it visible.
        demoMode.visibility = View.GONE

        findViewById<TextView>(R.id.tvVersion)
            .setOnClickListener(ClickHandler(3, this))

        val profileArea = findViewById<TextView>(R.id.textInfoProduct)

        // No product data: the main text shows no_info_available, the two extra text areas and
        // their icons are hidden, and the device image becomes the missing-info logo.
        if (pi2 == null) {
            val cloudArea = findViewById<TextView>(R.id.textArea1)
            val giassistArea = findViewById<TextView>(R.id.textArea2)
            val ivAdditionalAreaA1 = findViewById<View>(R.id.ivAdditionalAreaA1) as ImageView
            val ivAdditionalAreaA2 = findViewById<View>(R.id.ivAdditionalAreaA2) as ImageView

            profileArea.text = getString(R.string.no_info_available)
            cloudArea.visibility = View.GONE
            giassistArea.visibility = View.GONE
            (findViewById<View>(R.id.ivDeviceInfo) as ImageView)
                .setImageResource(R.drawable.ic_missing_product_info_logo)
            ivAdditionalAreaA1.visibility = View.GONE
            ivAdditionalAreaA2.visibility = View.GONE

        } else {
            val tvProductInfo = findViewById<View>(R.id.ivProductInfo) as TextView

            // Only a successful XML parse sets infoType 2, so the line-split result and the
            // unknown placeholder leave the inflated layout unchanged here.
            if (pi2.infoType == 2) {
                val suite = pi2.holder as SuiteInfo
                // An empty value gives the three-line info_pos format of name, version and build
                // date. A non-empty value uses info_pos_emb and adds value as a fourth line
                // through info_os_ver. In both cases the count argument equals the number of
                // values passed.
                if (suite.value.isEmpty()) {
                    val posText = getString(R.string.info_pos)
                    ViewUtils.setFormattedText(
                        arrayOf<Any?>(
                            suite.name,
                            String.format(getString(R.string.info_sw_ver), suite.version),
                            String.format(getString(R.string.info_serial), suite.buildDate)
                        ),
                        3,
                        posText,
                        profileArea
                    )
                } else {
                    val posText = getString(R.string.info_pos_emb)
                    ViewUtils.setFormattedText(
                        arrayOf<Any?>(
                            suite.name,
                            String.format(getString(R.string.info_sw_ver), suite.version),
                            String.format(getString(R.string.info_serial), suite.buildDate),
                            String.format(getString(R.string.info_os_ver), suite.value)
                        ),
                        4,
                        posText,
                        profileArea
                    )
                }

                val cloudArea = findViewById<View>(R.id.textArea1) as TextView
                val giassistArea = findViewById<View>(R.id.textArea2) as TextView
                val ivDeviceInfo = findViewById<View>(R.id.ivDeviceInfo) as ImageView
                val ivInfo = findViewById<View>(R.id.info) as ImageView
                val ivAdditionalAreaA1 = findViewById<View>(R.id.ivAdditionalAreaA1) as ImageView
                val ivAdditionalAreaA2 = findViewById<View>(R.id.ivAdditionalAreaA2) as ImageView

                val tvAreaT1 = findViewById<View>(R.id.textAreaT1) as TextView
                val tvAreaT2 = findViewById<View>(R.id.textAreaT2) as TextView

                // T1 uses INVISIBLE so it keeps its space when there is no distributor text; T2 is
                // hidden here and made visible again at the end of this branch.
                tvAreaT2.visibility = View.GONE
                tvAreaT1.visibility = View.INVISIBLE

                // Distributor text from the settings replaces T1's text only when it is neither
                // null nor empty.
                val distributorInfo =
                    QuareriaSettings.getInstance(applicationContext).distributorInfo

                if (distributorInfo != null && distributorInfo.isNotEmpty()) {
                    tvAreaT1.text = distributorInfo
                    tvAreaT1.visibility = View.VISIBLE
                }

                // Defaults before the header checks. The QuareriaCare area stays hidden if its
                // header is missing or findHeader returns null.
                cloudArea.visibility = View.GONE
                ivAdditionalAreaA1.visibility = View.INVISIBLE
                ivAdditionalAreaA2.visibility = View.INVISIBLE
                ivInfo.visibility = View.VISIBLE

                if (pi2.hasHeader("QuareriaCare")) {
                    val productParam = pi2.findHeader("QuareriaCare")

                    if (productParam != null) {
                        cloudArea.visibility = View.VISIBLE
                        val careText = getString(R.string.info_quareriaCare)
                        ViewUtils.setFormattedText(
                            arrayOf<Any?>(
                                String.format(getString(R.string.info_product_code), productParam.name),
                                String.format(getString(R.string.info_sw_ver), productParam.version),
                                String.format(getString(R.string.info_serial), productParam.buildDate),
                                String.format(getString(R.string.info_release_date), productParam.itemNumber),
                                String.format(getString(R.string.info_orig_code), productParam.ifuId),
                                String.format(getString(R.string.info_umdns), productParam.udi)
                            ),
                            6,
                            careText,
                            cloudArea
                        )
                    }
                } else {
                    cloudArea.visibility = View.GONE
                }

                // Same pattern as QuareriaCare, but with five values and no udi; the area stays
                // hidden when the header or its param is missing.
                if (pi2.hasHeader("QuareriaDocs")) {
                    val productParam2 = pi2.findHeader("QuareriaDocs")

                    if (productParam2 != null) {
                        giassistArea.visibility = View.VISIBLE
                        val docsText = getString(R.string.info_quareriaDocs)
                        ViewUtils.setFormattedText(
                            arrayOf<Any?>(
                                String.format(getString(R.string.info_product_code), productParam2.name),
                                String.format(getString(R.string.info_sw_ver), productParam2.version),
                                String.format(getString(R.string.info_serial), productParam2.buildDate),
                                String.format(getString(R.string.info_release_date), productParam2.itemNumber),
                                String.format(getString(R.string.info_orig_code), productParam2.ifuId)
                            ),
                            5,
                            docsText,
                            giassistArea
                        )
                    }
                } else {
                    giassistArea.visibility = View.GONE
                }

                // Final state of this branch regardless of headers: the device image is the
                // missing-info logo, A1 and T2 are visible, and A2 is invisible.
                ivDeviceInfo.setImageResource(R.drawable.ic_missing_product_info_logo)
                ivAdditionalAreaA1.visibility = View.VISIBLE
                tvAreaT2.visibility = View.VISIBLE
                ivAdditionalAreaA2.visibility = View.INVISIBLE
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ToastUtils.hideSystemUi(this)
        }
    }

    /**
     * Reads ProductVersion.bin file.
     */
    private fun readProductBin(logTag: String): String? {
        // A missing or unopenable asset is logged and gives null, which onCreate treats as no
        // data.
        val bufferedReader = try {
            BufferedReader(
                InputStreamReader(
                    baseContext.assets.open("ProductVersion.bin")
                )
            )
        } catch (e: Exception) {
            Logger2.error(
                logTag,
                String.format("readProductBin:: %s", e.message)
            )
            return null
        }
        // Only the first line is used: it is Base64-decoded, read as UTF-8 and passed to the
        // decrypter taken from versionHolder. Any further lines are ignored.
        val decrypt = try {
            val readLine = bufferedReader.readLine()
            // An empty file yields null here, which becomes the empty-string return below.
            if (readLine == null) {
                null
            } else {
                val bArr = Base64.decode(readLine, 2)
                val forName = Charset.forName("UTF-8")
                (versionHolder.second as DgmDispatcher).decrypt(
                    String(
                        bArr,
                        forName
                    )
                )
            }
        } catch (e: Exception) {
            // Any Exception from reading, decoding or decrypting is logged, the reader is closed
            // and null is returned.
            Logger2.error(
                logTag,
                String.format("readProductBin:: %s", e.message)
            )
            try {
                bufferedReader.close()
            } catch (ex: Exception) {
                ViewUtils.logFormatted("readProductBin:: %s", 1, logTag, arrayOf<Any?>(ex.message))
            }
            return null
        } catch (t: Throwable) {
            try {
                bufferedReader.close()
            } catch (ex: Exception) {
                ViewUtils.logFormatted("readProductBin:: %s", 1, logTag, arrayOf<Any?>(ex.message))
            }
            throw t
        }
        // Null from decryption returns an empty string rather than null; onCreate handles both the
        // same way.
        if (decrypt == null) {
            try {
                bufferedReader.close()
            } catch (ex: Exception) {
                ViewUtils.logFormatted("readProductBin:: %s", 1, logTag, arrayOf<Any?>(ex.message))
            }
            return ""
        }
        bufferedReader.close()
        return decrypt
    }

    /**
     * Parses the product version XML; returns null when parsing fails.
     */
    private fun readProductVersionXml(productXml: String, logTag: String): ProductInfo? {
        val pi = ProductInfo(
            2
        )
        // param is the product entry being filled. It is replaced at each QuareriaProductVersion
        // start tag so that fields of one product do not carry into the next.
        var param = ProductParam()

        // Set when a Products start tag is seen and never reset. From then on IFUID, BuildDate,
        // ItemNumber and UDI fill param instead of the suite. Version, ProductType and Product
        // always fill param, and SuiteName, SuiteVersion and SuiteDescription always fill the
        // suite.
        var isProductNode = false
        val newInstance = XmlPullParserFactory.newInstance()
        newInstance.isNamespaceAware = true
        val newPullParser = newInstance.newPullParser()
        try {
            newPullParser.setInput(StringReader(productXml))
            var next = newPullParser.eventType
            // Event codes follow XmlPullParser: 1 is END_DOCUMENT, 2 START_TAG, 3 END_TAG.
            while (next != 1) {
                when (next) {
                    2 -> when (newPullParser.name) {
                        "SuiteVersion" -> {
                            // Each value tag advances one event and reads that event's text
                            // through valueOrEmpty; the loop's own next() then moves past it.
                            newPullParser.next()
                            (pi.holder as SuiteInfo).version = DgmDispatcher.valueOrEmpty(newPullParser.text)
                        }

                        "Version" -> {
                            newPullParser.next()
                            param.version = DgmDispatcher.valueOrEmpty(newPullParser.text)
                        }

                        "IFUID" -> {
                            newPullParser.next()
                            if (isProductNode) {
                                param.ifuId = DgmDispatcher.valueOrEmpty(newPullParser.text)
                            } else {
                                (pi.holder as SuiteInfo).ifuId = DgmDispatcher.valueOrEmpty(newPullParser.text)
                            }
                        }

                        "BuildDate" -> {
                            newPullParser.next()
                            if (isProductNode) {
                                param.buildDate = DgmDispatcher.valueOrEmpty(newPullParser.text)
                            } else {
                                (pi.holder as SuiteInfo).buildDate = DgmDispatcher.valueOrEmpty(newPullParser.text)
                            }
                        }

                        "ProductType" -> {
                            newPullParser.next()
                            param.productType = DgmDispatcher.valueOrEmpty(newPullParser.text)
                        }

                        "Product" -> {
                            newPullParser.next()
                            param.name = DgmDispatcher.valueOrEmpty(newPullParser.text)
                        }

                        "Products" -> isProductNode = true
                        "SuiteDescription" -> {
                            newPullParser.next()
                            (pi.holder as SuiteInfo).value = DgmDispatcher.valueOrEmpty(newPullParser.text)
                        }

                        "QuareriaProductVersion" -> param = ProductParam()
                        "ItemNumber" -> {
                            newPullParser.next()
                            if (isProductNode) {
                                param.itemNumber = DgmDispatcher.valueOrEmpty(newPullParser.text)
                            } else {
                                (pi.holder as SuiteInfo).itemNumber = DgmDispatcher.valueOrEmpty(newPullParser.text)
                            }
                        }

                        "SuiteName" -> {
                            newPullParser.next()
                            (pi.holder as SuiteInfo).name = DgmDispatcher.valueOrEmpty(newPullParser.text)
                        }

                        "UDI" -> {
                            newPullParser.next()
                            if (isProductNode) {
                                param.udi = DgmDispatcher.valueOrEmpty(newPullParser.text)
                            } else {
                                (pi.holder as SuiteInfo).udi = DgmDispatcher.valueOrEmpty(newPullParser.text)
                            }
                        }
                    }

                    // A param is added to the list only when its QuareriaProductVersion element
                    // closes.
                    3 -> if (newPullParser.name == "QuareriaProductVersion") {
                        (pi.params as ArrayList<ProductParam>).add(param)
                    }
                }
                next = newPullParser.next()
            }
            // infoType 2 is set only after the whole document is read without an exception, and it
            // is what onCreate checks before filling the views.
            pi.infoType = 2
        } catch (e: Exception) {
            // The element name at the failure point goes into the log, and returning null makes
            // onCreate split the text into lines instead.
            val parserName = newPullParser.name
            Logger2.error(
                logTag,
                "parse error: [$parserName] " + e.message
            )
            return null
        }

        return pi
    }

    /**
     * Splits the plain-text product data into its lines.
     */
    private fun parseStringToEntity(str: String): Array<String> {
        // The alternation tries \r\n before \n, so a CRLF counts as one separator; a lone \r stays
        // inside its line.
        val pattern = Pattern.compile("(\\r\\n|\\n)")
        val allGroupIndex = pattern.matcher(str)

        // Example: "a\r\nb\nc" gives [a, b, c], and text without a separator gives a single
        // element. "a\n" gives [a, ""], because the text after the last separator is always added,
        // even when empty.
        val items = if (!allGroupIndex.find()) {
            listOf(str.toString())
        } else {
            val arr = ArrayList<String>(10)

            var start = 0

            do {
                arr.add(str.subSequence(start, allGroupIndex.start()).toString())
                start = allGroupIndex.end()
            } while (allGroupIndex.find())

            arr.add(str.subSequence(start, str.length).toString())
            arr
        }

        return items.toTypedArray()
    }
}
