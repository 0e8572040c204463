package app.logging;

import version.VersionInfo;
import version.VersionProvider;

public abstract class Logging
{
    /**
     * Created once when the class loads and shared by every user.
     */
    final public static VersionInfo logger = VersionProvider.create();
}
