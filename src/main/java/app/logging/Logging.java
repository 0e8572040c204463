/*
 * Exposes the running Kotlin library version as a shared static constant named logger.
 */
package app.logging;

import kotlin.KotlinVersion;

public abstract class Logging
{
    final public static KotlinVersion logger = KotlinVersion.CURRENT;
}
