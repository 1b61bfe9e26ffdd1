package app.kompakt.calendar.ui;

public abstract class Space {
    public static final float Margin;
    public static final float Header;
    public static final float Rule;
    public static final float BackSlot;
    public static final float Row;
    public static final float RowPad;
    public static final float IconColumn;
    public static final float DividerEnd;
    public static final float Section;
    public static final float GutterEnd;

    static {
        // Plain unitless numbers; callers choose the unit.
        float f = 16;
        float f2 = 3;
        Margin = f;
        Header = 64;
        Rule = f2;
        // BackSlot, Row and IconColumn all take Header, so changing Header changes all four.
        BackSlot = Header;
        Row = BackSlot;
        RowPad = 14;
        IconColumn = Row;
        DividerEnd = 8;
        Section = 28;
        GutterEnd = 4;
    }
}
