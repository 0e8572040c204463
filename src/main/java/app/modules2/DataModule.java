/*
 * Abstract CommandParser base that declares no members of its own.
 */
package app.modules2;

import app.dispatch2.CommandParser;

public abstract class DataModule implements CommandParser {

}
