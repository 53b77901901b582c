package app.model2;

/**
 * Asks for a parent invitation to be shared as a mini program: two title arguments and the parent code.
 */
public class ThreeStrings {
    public String first;
    public String second;
    public String third;
}
