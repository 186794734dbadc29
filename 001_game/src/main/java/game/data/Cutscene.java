package game.data;

import java.io.DataInputStream;

public class Cutscene extends DataRecord
{
    public short script;
    
    @Override
    public void readFrom(final DataInputStream dis) throws Exception {
        // Read in stream order: the id first, then the script.
        this.id = dis.readShort();
        // the id of the /r29 script the story player runs
        this.script = dis.readShort();
    }
    
    @Override
    public DataRecord newInstance() {
        return new Cutscene();
    }
}
