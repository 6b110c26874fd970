package app.trie;

/**
 * Either an interior node with 256 child slots or a leaf holding a value and width.
 */
public final class TrieNode {
  public final TrieNode[] children;
  public final int value;
  public final int width;

  // Interior node constructor.
  public TrieNode() {
    this.children = new TrieNode[256];
    this.value = 0;
    this.width = 0;
  }

  // Value node constructor; only the low three bits of width count, and 0 stands for 8.
  public TrieNode(int value, int width) {
    this.children = null;
    this.value = value;
    int widthBits = width & 0b111;
    // Width 8 or 0 gives 8, and width 11 gives 3.
    this.width = widthBits == 0 ? 8 : widthBits;
  }
}
