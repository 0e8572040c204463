package app.ui.listeners

import app.annotation.AnnotationInstance
import app.dataset.ActualDatasetInfo
import kotlin.reflect.jvm.internal.impl.SpecialJvmAnnotations
import kotlin.reflect.jvm.internal.impl.resolve.constants.ArrayValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.EnumValue
import constants.KClassValue
import constants.Value
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import descriptors.Presenter
import loading.MetadataContext
import metadata.AnnotationVisitor
import metadata.ArrayVisitor
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name
import state.DashboardFilterList

/**
 * kotlin-reflect's annotation argument visitor, in the form that [DiaryMediaHelper] held it;
 * nothing calls it.
 */
class DiaryMediaHelperCopies : AnnotationVisitor {
    /**
     * [HashMap] for the remembered arguments.
     */
    private lateinit var arguments: HashMap<Name, ConstantValue<*>>

    private lateinit var metadataContext: MetadataContext
    private lateinit var actualClassId: ClassId
    private lateinit var actualDocFolder: ClassDescriptor
    private lateinit var scopesList: MutableList<Any?>
    private lateinit var scopeConfig: Presenter

    /**
     * Annotation constructor: collects arguments into a fresh map and adds the result to
     * scopesList on visitEnd.
     */
    constructor(
        metadataContext: MetadataContext,
        actualDocFolder: ClassDescriptor,
        actualClassId: ClassId,
        scopesList: MutableList<Any?>,
        scopeConfig: Presenter
    ) {
        this.metadataContext = metadataContext
        this.actualDocFolder = actualDocFolder
        this.actualClassId = actualClassId
        this.scopesList = scopesList
        this.scopeConfig = scopeConfig
        arguments = HashMap()
    }

    override fun visitParameter(name: Name, value: Value) {
        // Stored as ArrayValue(KClassValue). visitEnd expects this shape when it reads the "value"
        // argument.
        arguments[name] = ArrayValue(KClassValue(value))
    }

    override fun visitCall(name: Name, enumClassId: ClassId, enumEntryName: Name) {
        arguments[name] = EnumValue(enumClassId, enumEntryName)
    }

    override fun visitConstant(name: Name, value: Any?) {
        // A repeated name replaces the earlier argument in every visit method.
        arguments[name] = MetadataContext.createConstant(metadataContext, name, value)
    }

    /**
     * The returned visitor gets this helper as parent and collects its elements into a fresh list.
     */
    override fun visitInvoke(name: ClassId, row: Name): AnnotationVisitor {
        val result: MutableList<Any?> = ArrayList()
        val delegate = Presenter.DEFAULT
        val visitor = metadataContext.loadAnnotation(name, delegate, result)
        val info = ActualDatasetInfo()
        info.delegate = visitor
        info.parent = this
        info.name = row
        info.elements = result
        info.visitor = visitor
        return info
    }

    override fun visitNested(inputClass: Name): ArrayVisitor {
        return DashboardFilterList(
            metadataContext, inputClass, this)
    }

    override fun visitEnd() {
        val inputClasses = actualClassId

        var skipped = false
        // For the default scope, the annotation is also dropped when the class named by "value" is
        // skipped.
        if (inputClasses == SpecialJvmAnnotations.JAVA_LANG_ANNOTATION_REPEATABLE) {
            // the class referenced by the "value" argument decides as well
            val value = arguments[Name.identifier("value")] as? ArrayValue
            val classValue = value?.value as? KClassValue
            if (classValue != null) {
                skipped = metadataContext.isSkipped(classValue.value.classId)
            }
        }

        // A skipped annotation is never added to scopesList.
        if (skipped || metadataContext.isSkipped(inputClasses)) {
            return
        }

        // Create AnnotationInstance object
        val annotation = AnnotationInstance(
            actualDocFolder.type(),
            arguments,
            scopeConfig
        )
        scopesList.add(annotation)
    }
}
