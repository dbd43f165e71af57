package link.zhidou.free.talk.beans.convert;

/**
 * One transcript line as the record's detail screen lists it.
 */
public class LineInfo {
    public String stt;
}
