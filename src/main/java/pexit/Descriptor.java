/*
 * Holds a serializable name, and two descriptors are equal when their names match. getFieldName
 * returns the part before the first '~', so "size~3" gives "size"; a name without '~' is returned
 * whole.
 */
package pexit;

import java.io.Serializable;

public class Descriptor implements Serializable
{
public static final long serialVersionUID= -4558840370168946284L;

protected String name;

public static boolean serializeAll;

public final String getName()
{
return(name);
}

// Give the name only.
public final String getFieldName()
{
String name= this.name;
int i= name.indexOf('~');
return(i>=0 ? name.substring(0, i) : name);
}

public final void setName(String name)
{
this.name= name;
}

public final String toString()
{
return(name);
}

public boolean equals(Object o)
{
return((o instanceof Descriptor) ? name.equals(((Descriptor)o).name) :
false);
}
} // End of Descriptor class.
