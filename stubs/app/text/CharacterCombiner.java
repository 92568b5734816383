// Stands in for the Flutter engine and embedding, which are not served: the combiner of a key's Unicode character with a pending dead key.
package app.text;

public final class CharacterCombiner {
    /** No dead key is kept here: the character is the code point without the combining flag. */
    public Character apply(int codePoint) {
        return (char) (codePoint & 0x7fffffff);
    }
}
