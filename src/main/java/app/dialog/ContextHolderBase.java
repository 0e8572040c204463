/*
 * Base class whose one holder field takes a different role for each constructor: a weak Context
 * reference, a SharedPreferences store, a list of collected strings, or a wrapped KotlinType or
 * Annotations value. Each accessor casts holder to the type it expects, so it works only on an
 * instance built by the matching constructor; any other mix ends in ClassCastException. The two
 * throw helpers build the null-check messages for the KotlinType and Annotations paths. Strings
 * gathered by visit go to handleValues on visitEnd, and handleValues and onResult throw
 * AbstractMethodError unless a subclass overrides them.
 */
package app.dialog;

import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotated;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations;
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass;
import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.resolve.constants.ClassLiteralValue;
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ReceiverValue;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsaza.commonlib.exception.CodedError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import app.archive.Logger2;
import app.dispatch2.CommandParser;
import app.dispatch2.CommandReceiver;
import xml.ParsedMessage;

public abstract class ContextHolderBase implements CommandParser, CommandReceiver, Annotated, KotlinJvmBinaryClass.AnnotationArrayArgumentVisitor, ReceiverValue {
    // Depending on the constructor: a WeakReference to a Context, SharedPreferences,
    // a list of collected strings or a wrapped value.
    public Object holder;

    /**
     * Stores the value as given, with no null check and no wrapping.
     */
    public ContextHolderBase(Object initialHolder) {
        this.holder = initialHolder;
    }


    @Override
    public void visitEnum(ClassId target, Name entry) {
    }

    // Reports a null constructor argument (code 0) or a null return value (codes 1 and 2).
    public static void throwNullParameterError(int code) {
        String format = code != 1 && code != 2 ? "Argument for @NotNull parameter '%s' of %s.%s must not be null"
                : "@NotNull method %s.%s must not return null";
        Object[] objects = new Object[code != 1 && code != 2 ? 3 : 2];
        if (code != 1 && code != 2) {
            objects[0] = "receiverType";
        } else {
            objects[0] = "kotlin/reflect/jvm/internal/impl/resolve/scopes/receivers/AbstractReceiverValue";
        }
        if (code != 1) {
            if (code != 2) {
                objects[1] = "kotlin/reflect/jvm/internal/impl/resolve/scopes/receivers/AbstractReceiverValue";
            } else {
                objects[1] = "getOriginal";
            }
        } else {
            objects[1] = "getType";
        }
        if (code != 1 && code != 2) {
            objects[2] = "<init>";
        }
        String message = String.format(format, objects);
        // Never returns normally: the argument case throws IllegalArgumentException and the return
        // case throws IllegalStateException.
        throw code != 1 && code != 2 ? new IllegalArgumentException(message) : new IllegalStateException(message);
    }

    // Reports a null constructor argument (code 0) or a null return value (code 1).
    public static void throwNullReturnError(int code) {
        // Every code other than 1 is the argument case. Code 0, as the Annotations constructor
        // passes it, gives "Argument for @NotNull parameter 'annotations' of
        // kotlin/reflect/jvm/internal/impl/descriptors/annotations/AnnotatedImpl.<init> must not
        // be null".
        String format = code != 1 ? "Argument for @NotNull parameter '%s' of %s.%s must not be null"
                : "@NotNull method %s.%s must not return null";
        Object[] objects = new Object[code != 1 ? 3 : 2];
        if (code != 1) {
            objects[0] = "annotations";
        } else {
            objects[0] = "kotlin/reflect/jvm/internal/impl/descriptors/annotations/AnnotatedImpl";
        }
        if (code != 1) {
            objects[1] = "kotlin/reflect/jvm/internal/impl/descriptors/annotations/AnnotatedImpl";
        } else {
            objects[1] = "getAnnotations";
        }
        if (code != 1) {
            objects[2] = "<init>";
        }
        String message = String.format(format, objects);
        throw code != 1 ? new IllegalArgumentException(message) : new IllegalStateException(message);
    }

    /**
     * Returns null once the referent has been collected or after release, so callers must check
     * the result.
     */
    public Context getContext() {
        boolean contextGone = isContextGone();
        if (contextGone) {
            return null;
        }
        return (Context) ((WeakReference)holder).get();
    }


    public String getStringPref(String key) {
        // A missing key reads as the default "", and both that and a stored empty string come back
        // as null, so the two cases cannot be told apart.
        String str = ((SharedPreferences)holder).getString(key, "");
        if (str.isEmpty()) {
            return null;
        }
        return str;
    }

    public boolean isContextGone() {
        // A null holder, as release leaves it, counts as gone just like a cleared reference.
        WeakReference<Context> ctxHolder = (WeakReference<Context>) holder;
        return ctxHolder == null || ctxHolder.get() == null;
    }

    @Override
    public KotlinJvmBinaryClass.AnnotationArgumentVisitor visitAnnotation(ClassId target) {
        return null;
    }

    public void attachContext(Context context) {
        // The weak reference lets the Context be collected while this object lives on; after that,
        // getContext returns null.
        holder = new WeakReference(context);
    }

    public void release() {
        Logger2.verbose("", "tearDown");
        // From here on, isContextGone reports true and the preference methods throw
        // NullPointerException.
        holder = null;
    }

    @Override
    public ParsedMessage parseCommand(String name, String prefix, XmlPullParser parser) {
        return null;
    }

    public void putBooleanPref(String key, Boolean value) {
        SharedPreferences.Editor editor = ((SharedPreferences) holder).edit();
        // The Boolean is unboxed, so a null value throws NullPointerException.
        editor.putBoolean(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, without
        // reporting success.
        editor.apply();
    }

    public void putIntPref(String key, Integer value) {
        SharedPreferences.Editor editor = ((SharedPreferences) holder).edit();
        // A null Integer throws NullPointerException when unboxed here.
        editor.putInt(key, value);
        editor.apply();
    }

    public void putStringPref(String key, String value) {
        SharedPreferences.Editor editor = ((SharedPreferences) holder).edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public KotlinType getType() {
        KotlinType type = (KotlinType) holder;
        if (type == null) {
            // A null holder throws IllegalStateException, which reports getType as returning null.
            throwNullParameterError(1);
        }
        return type;
    }

    @Override
    public void visitEnd() {
        // Copies the strings gathered by visit, in arrival order; the list itself is not cleared.
        String[] strings = (String[]) ((ArrayList) holder).toArray(new String[0]);

        handleValues(strings);
    }

    @Override
    public Annotations getAnnotations() {
        Annotations annotations = (Annotations) holder;
        if (annotations == null) {
            // A null holder throws IllegalStateException naming getAnnotations.
            throwNullReturnError(1);
        }
        return annotations;
    }

    @Override
    public void visitClassLiteral(ClassLiteralValue value) {
    }

    @Override
    public boolean receive(ParsedMessage msg) {
        return false;
    }

    public void onResult(Object result, CodedError error) {
        // Subclasses that receive results must override this; otherwise the call throws
        // AbstractMethodError.
        throw new AbstractMethodError();
    }

    @Override
    public void visit(Object value) {
        // Only String values are kept; any other value, or null, is silently dropped.
        if (value instanceof String) {
            ((ArrayList) holder).add((String) value);
        }
    }

    public ContextHolderBase(Annotations annotations) {
        if (annotations == null) {
            // A null argument throws IllegalArgumentException before holder is set.
            throwNullReturnError(0);
        }
        this.holder = annotations;
    }

    public ContextHolderBase(KotlinType type) {
        if (type == null) {
            // A null argument throws IllegalArgumentException naming the parameter receiverType.
            throwNullParameterError(0);
        }
        this.holder = type;
    }

    public ContextHolderBase(Context context, String prefsName) {
        // Mode 0 is Context.MODE_PRIVATE, so the preferences file is private to the app.
        holder = context.getSharedPreferences(prefsName, 0);
    }

    public ContextHolderBase(Context context) {
        holder = null;
        // holder is cleared first and then replaced by a weak reference, so no strong reference to
        // the Context is kept.
        attachContext(context);
    }

    public ContextHolderBase() {
        // Starts an empty list that visit fills and visitEnd reads.
        holder = new ArrayList<>();
    }

    public void handleValues(String[] values) {
        // Must be overridden to use visitEnd; the base version throws AbstractMethodError.
        throw new AbstractMethodError();
    }
}
