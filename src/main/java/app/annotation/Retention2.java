/*
 * Three retention levels in the order RUNTIME, BINARY, SOURCE, giving ordinals 0 to 2.
 */
package app.annotation;

public enum Retention2 {
    RUNTIME, BINARY, SOURCE;
    Retention2() {}
}
