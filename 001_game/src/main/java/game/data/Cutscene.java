package game.data;

import java.io.DataInputStream;

public class Cutscene extends DataRecord
{
    public String script;
    
    @Override
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        // the name of the script the story player runs
        this.script = dis.readUTF();
    }
    
    @Override
    public DataRecord newInstance() {
        return new Cutscene();
    }
}
