package app.validation2

import builtins.BuiltInsProtocol
import app.version2.SemanticVersion
import contexts.CombinedContext
import contexts.CoroutineContextElement
import contexts.EmptyContext
import descriptors.ModuleDescriptor
import fragments.BuiltinPackageFragment
import app.collections3.ArrayListBuilder
import metadata.PackageFragmentProto
import kotlin.reflect.jvm.internal.impl.name.FqName
import protobuf.CodedInputStream
import protobuf.ExtensionRegistry
import protobuf.InvalidProtocolBufferException
import protobuf.MessageLite
import protobuf.ProtoUtil
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager as StorageManager
import streams.VersionReader
import version.BinaryVersion
import java.io.InputStream

/** Flattens nested [CombinedContext]s and drops empty ones; a single remaining element is returned as is. */
fun combineAll(debugName: String, elements: List<CoroutineContextElement>): CoroutineContextElement {
  val flattened = ArrayListBuilder<CoroutineContextElement>()
  for (element in elements) {
    if (element === EmptyContext.INSTANCE) {
      continue
    }
    if (element is CombinedContext) {
      flattened.addAll(element.elements)
      continue
    }
    flattened.add(element)
  }
  return when (flattened.count) {
    0 -> EmptyContext.INSTANCE
    1 -> flattened[0]
    else -> CombinedContext(debugName, flattened.toTypedArray())
  }
}

fun loadBuiltinPackage(
  fqName: FqName, storageManager: StorageManager, module: ModuleDescriptor, stream: InputStream
): BuiltinPackageFragment {
  val ourVersion: BinaryVersion = SemanticVersion.CURRENT
  val (readVersion, proto) = stream.use { input ->
    val readVersion = VersionReader.readVersion(input)
    // Major version 0 must match exactly; otherwise the major must match and the minor must not be newer than ours
    val isCompatible = if (readVersion.major == 0) {
      ourVersion.major == 0 && readVersion.minor == ourVersion.minor
    } else {
      readVersion.major == ourVersion.major && readVersion.minor <= ourVersion.minor
    }
    val proto = if (isCompatible) {
      val registry = ExtensionRegistry()
      BuiltInsProtocol.registerAllExtensions(registry)
      val codedInput = CodedInputStream(input)
      val message = PackageFragmentProto.PARSER.parsePartialFrom(codedInput, registry) as MessageLite
      try {
        codedInput.checkLastTagWas(0)
      } catch (e: InvalidProtocolBufferException) {
        e.unfinishedMessage = message
        throw e
      }
      ProtoUtil.checkMessageInitialized(message)
      message as PackageFragmentProto
    } else {
      null
    }
    readVersion to proto
  }
  if (proto == null) {
    throw UnsupportedOperationException(
      "Kotlin built-in definition format version is not supported: expected $ourVersion, actual $readVersion. Please update Kotlin"
    )
  }
  return BuiltinPackageFragment(fqName, storageManager, module, proto, readVersion)
}

