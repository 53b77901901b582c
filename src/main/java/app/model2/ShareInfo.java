package app.model2;

/**
 * Asks for a memory to be shared as a mini program: the two title arguments, the sharing user, the memory,
 * the class and the thumbnail bytes.
 */
public class ShareInfo {
    public String first;
    public String second;
    public String shareUserId;
    public String memoryId;
    public String classId;
    public byte[] thumbData;
}
