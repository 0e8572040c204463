package app.collections;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Moshi adapter factory for the app's Kotlin classes, which are read and written through their
 * properties.
 */
public final class JsonTypeFactory implements JsonAdapter.Factory {

    public final int kind;
    private final KotlinJsonAdapterFactory kotlinFactory = new KotlinJsonAdapterFactory();

    public JsonTypeFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        return this.kotlinFactory.create(type, annotations, moshi);
    }
}
