/*
 * Plain holder for a file record; its strings start empty, and status and timestamp start at -1.
 */
package storage;

public final class FileEntry {
	public boolean active;

	public String id = "";

	public String name = "";

	public int status = -1;

	public String path = "";

	public String module = "";

	public String extension = "";

	public long timestamp = -1L;
	public String checksum = "";
}
