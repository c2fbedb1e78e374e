/*
 * Parses one command into a line range or substring pattern plus an operation, then applies it per
 * line; edit returns the line, changed or extended, or null to drop it. A parse failure is
 * swallowed, keeping fields set so far.
 */
package pexit.util;

/**
* Definition of line-based edit operations.
*
*/
class EditOp
{
  char op;
  /**
   * lineEnd starts at -1, so a pattern command never matches by line number.
   */
  int lineStart, lineEnd= -1;
  String pattern, from, to;

  /**
  * Parse an edit command: a line range or a delimited pattern,
  * then a (append text), d (delete) or s with delimited from and to.
  */
  public EditOp (String op)
  { int c= 0;
    try
    { for ( ; Character.isDigit(op.charAt(c)); c++ )
        ;
      if ( c > 0 )
      { lineStart= Integer.parseInt(op.substring(0,c));
        if ( op.charAt(c) == ',' )
        { int end;
          for ( ++c, end=c; Character.isDigit(op.charAt(c)); c++ )
            ;
          // A comma with no end number, as in 3,d, runs to the last line.
          lineEnd= c > end ? Integer.parseInt(op.substring(end,c)) : Integer.MAX_VALUE;
	}
	else lineEnd= lineStart;
      }
      else
      { c= op.indexOf (op.charAt(0), 1);
        pattern= op.substring(1,c);
	c++;
      }
      this.op= op.charAt(c);
      if ( op.charAt(c) == 'a' )
      { to= op.substring(c+1);
      }
      else if ( op.charAt(c) == 'd' )
      { // nothing
      }
      else
      { c++;
        char delim= op.charAt(c);
        c++;
        // For 3,5s/foo/bar/ this yields from foo and to bar.
        from= op.substring(c, c= op.indexOf(delim, c));
        to= op.substring(c+1, c= op.indexOf(delim, c+1));
      }
    }
    catch (Exception e) { }
  }

  String edit (String line, int nline)
  { if ( nline == 1 && lineStart == 0 && lineEnd == 0 && op == 'a' )
      return to+"\n"+line;
    if ( !(nline >= lineStart && nline <= lineEnd ||
	pattern != null && line.indexOf(pattern) >= 0) )
      return line;
    switch (op)
    { case 'a': return line+"\n"+to;
      case 's': return Str.replaceAll (line, from, to, false, false);
      case 'd': return null;
    }
    return line;
  }
}
