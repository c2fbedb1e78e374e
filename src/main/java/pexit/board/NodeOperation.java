package pexit.board;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 *  NodeOperation implements a undoable mind node edit operation
 *
 *@see    Operation
 */
public class NodeOperation extends Operation {
  public NodeRecord[] text;
  public short len;
  public NodeRecord arg;
  public NodeRecord oarg;
  private NodeOperation undoOperation;
  private Object origValue;


  /**
   *Constructor for the NodeOperation object
   */
  public NodeOperation() {
  }


  public NodeOperation(String znm, int op, int part, int param, NodeRecord oarg, NodeRecord arg, NodeRecord[] text, Object origValue) {
    super(znm, op, part, param);
    this.text = text;
    this.arg = arg;
    this.oarg = oarg;
    this.origValue = origValue;
  }


  /**
   *  allocates the text array for len records
   *
   *@param  offset  offset in bytebuffer
   *@return         -1
   */
  public int init(int offset) {
    // Only allocates slots from len; the records themselves are not filled here and the offset is
    // unused.
    text = new NodeRecord[len];
    return -1;
  }


  /**
   *  set the string length fields for dbio writing
   */
  public void sending() {
    // len is a short, so more than 32767 records would wrap.
    if (text != null)
      len = (short) text.length;
    else
      len = 0;
  }


  /**
   *  length method for Length interface
   *
   *@return    length
   *@see       Length
   */
  public int length() {
    // Two bytes for the len field on top of the base Operation size. Calls sending first so len
    // matches text; every text entry must be non-null.
    int l = super.length() + 2;
    sending();
    for (int i = 0; i < len; i++)
      l += text[i].length();
    if (oarg != null)
      l += oarg.length();
    if (arg != null)
      l += arg.length();
    return l;
  }


  /**
   *  sets the originalValue attribute of the NodeOperation object
   *
   *@param  obj  originalValue
   */
  public void setOriginalValue(Object obj) {
    // Keeps the stored redo copy in step, so a later redo sees the same original value.
    if (undoOperation != null)
      undoOperation.origValue = obj;
    this.origValue = obj;
  }


  /**
   *  undo operation (called by UndoManager)
   *
   *@exception  CannotUndoException  thrown if cannot undo (not very useful)
   */
  public void undo() throws CannotUndoException {
    super.undo();

    // Captures the reverse state before doit runs; redo reads arg, oarg and origValue back from
    // this copy, so redo before undo fails. oarg and arg must be non-null.
    undoOperation = new NodeOperation(znm, op, part, param,
        new NodeRecord(oarg.node), new NodeRecord(arg.node), text, origValue);

    doit(true);
  }


  /**
   *  redo operation (called by UndoManager)
   *
   *@exception  CannotRedoException  thrown if cannot redo (not very useful)
   */
  public void redo() throws CannotRedoException {
    super.redo();
    arg = undoOperation.arg;
    oarg = undoOperation.oarg;
    origValue = undoOperation.origValue;
    param = undoOperation.param;

    doit(false);
  }


  public Object getOrigValue() {
    return origValue;
  }


  protected void doit(boolean reverse) throws CannotUndoException, CannotRedoException {
    Outline part = (Outline) getPart();
    if (part == null) {
      if (reverse)
        throw new CannotUndoException();
      else
        throw new CannotRedoException();
    }
    if (reverse) {
      // Applies each reverse operation in order; fails with NullPointerException when param has no
      // reverse case and getUndoOperations returns null.
      Operation oa[] = getUndoOperations();
      for (int i = 0; i < oa.length; i++)
        part.setParameter((NodeOperation) oa[i], null, 5);
    }
    else {
      part.setParameter(undoOperation, null, 5);
    }

    // Closes the reshape so the change is applied whether undoing or redoing.
    part.endReshapeOperation();
  }


  public Object getArgument() {
    return this.arg;
  }


  public Operation[] getUndoOperations() {
    getBoard();
    Outline part = (Outline) getPart();
    NodeOperation op = null;
    NodeRecord newOarg = null;
    NodeRecord newArg = null;
    // param is changed temporarily for 13 and 14 and restored from this copy before returning.
    byte theparam = param;
    String type;
    switch (param) {
      case 11:
        // For param 11 the reverse arg is the node name, a tab and the original type held in
        // origValue.
        type = (String) origValue;
        String newType = this.oarg.node + '\t' + type;
        newOarg = new NodeRecord(this.oarg.node);
        newArg = new NodeRecord(newType);
        break;
      case 12:
      // Params 12, 16, 17 and 18 reverse by swapping old and new node records.
      case 16:
      case 17:
      case 18:
        newOarg = new NodeRecord(this.arg.node);
        newArg = new NodeRecord(this.oarg.node);
        break;
      case 13:
        // 13 reverses as 14 and 14 as 15; 13 and 15 also carry the node array built from
        // origValue.
        param = 14;
        newOarg = new NodeRecord(this.arg.node);
        newArg = new NodeRecord(this.oarg.node);
        break;
      case 14:
        param = 15;
        newOarg = new NodeRecord(this.arg.node);
        newArg = new NodeRecord(this.oarg.node);
        break;
      default:
        // Returns null for any other param, leaving param unchanged.
        return null;
    }
    NodeRecord text[] = null;
    if (param == 13 || param == 15) {
      text = part.getNodeArray(origValue);
    }
    op = new NodeOperation(znm, this.op, this.part, param, newOarg, newArg, text, origValue);
    this.param = theparam;
    return new Operation[]{op};
  }

}
