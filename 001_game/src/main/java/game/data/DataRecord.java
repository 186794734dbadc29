/*
 * Base for loadable records: readFrom parses fields and id, newInstance makes blanks.
 */
package game.data;

import java.io.DataInputStream;

public abstract class DataRecord
{
    public int id;
    
    public abstract void readFrom(final DataInputStream p0) throws Exception;
    
    public abstract DataRecord newInstance();
}
