package app.annotation;

import app.names.FqName;
import app.presenter.Presenter;
import app.types.KotlinTypeRef;

import java.util.Map;

public interface AnnotationDescriptor {
    KotlinTypeRef getType();
    FqName getFqName();
    /**
     * Raw Map, so keys and values need casting at each use.
     */
    Map getAllValueArguments();
    Presenter getSource();
}
