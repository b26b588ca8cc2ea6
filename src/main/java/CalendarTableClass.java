/*
 * Draws a scrollable month table on a Canvas: a label row, a header row of column titles, as many
 * data rows as fit, and a spare bottom row. Subclasses supply the rows through RefreshData, which
 * must fill Data and Rows for the current Month. Every key, tap or swipe that changes the month
 * calls RefreshData and then repaint. Selection moves with UP/DOWN and with pointer taps or drags,
 * and paint scrolls FirstVisibleRow so the selected row stays on screen. Month is the same
 * Calendar object passed in and returned by GetMonth, so month changes here reach its other
 * holders.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class CalendarTableClass extends Canvas  {

    private static final int COLOR_BACKGROUND           = 0xffffff;
    
    private static final int COLOR_LABEL_TEXT           = 0x000000;

    private static final int COLOR_BORDER               = 0x006699;
    
    private static final int COLOR_HEAD_TEXT            = 0xffffff;
    
    private static final int COLOR_HEAD_BACKGROUND      = 0x0099cc;
    
    private static final int COLOR_BODY_TEXT            = 0x000000;
    
    private static final int COLOR_BODY_BACKGROUND      = 0xffffff;
	
    private static final int COLOR_SEL_BODY_TEXT        = 0x000000;
    
    private static final int COLOR_SEL_BODY_BACKGROUND  = 0xcccccc;

	/**
	 * Swipe thresholds in pixels: a release counts as a month swipe only when the pointer moved
	 * more than SLIDE_DELTA_X sideways and less than SLIDE_DELTA_Y up or down.
	 */
	private static final int SLIDE_DELTA_X              = 20;
	private static final int SLIDE_DELTA_Y              = 40;
    
    /**
     * Values for the align array; a column with any other value is drawn with no text.
     */
    public static final int ITEM_ALIGN_LEFT             = 1;
    
    public static final int ITEM_ALIGN_RIGHT            = 2;
	
	private static final String NO_DATA_MSG = "No data";
    
    private String Label;
    
    protected Calendar Month;
    
    /**
     * Number of rows in Data; 0 makes paint show the no-data message.
     */
    protected int Rows;
    
    private int Cols;
    
    private String[] Title;
    
    private int[] Align;
    
    /**
     * Index of the column stretched over the screen width the other columns leave; -1 means no
     * column stretches.
     */
    private int FloatColNum;
    
    /**
     * Filled by subclasses in RefreshData; it needs at least Rows arrays of at least Cols entries,
     * since paint reads Data[i][j] for every such index. A null entry leaves its cell blank.
     */
    protected String[][] Data;

    private int LabelHeight;
    
    private int TitleHeight;
    
    private int RowHeight;
    
    private int BottomHeight;
    
    /**
     * Rows that fit on screen, computed in paint and used by the pointer handlers to map y to a
     * row; 0 until the first paint.
     */
    private int VisibleRows;
    
    /**
     * Index of the topmost drawn row; paint moves it to keep SelectedRow in view.
     */
    private int FirstVisibleRow;
    
    protected int SelectedRow;
    
    /**
     * -1 in both means no press is pending for pointerReleased.
     */
    private int PointerPressedX;
    
    private int PointerPressedY;
    
    private Font CellFont;

    
    /**
     * Cols comes from title.length, so align needs at least that many entries. The heights set
     * here are one font line plus 2 pixels and are recomputed on every paint. Data stays null and
     * Rows 0 until a subclass fills them.
     */
    protected CalendarTableClass(String screen_title, String label, Calendar month, String[] title, int[] align, int float_col_num) {
        super();
        
        PointerPressedX = -1;
		PointerPressedY = -1;
        CellFont        = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setTitle(screen_title);
        Label           = label;
        Month           = month;
        Title           = title;
        Align           = align;
        FloatColNum     = float_col_num;
        Cols            = Title.length;
        RowHeight       = CellFont.getHeight() + 2;
        LabelHeight     = RowHeight;
        TitleHeight     = RowHeight;
        BottomHeight    = RowHeight;
        VisibleRows     = 0;
        FirstVisibleRow = 0;
        Rows            = 0;
        SelectedRow     = 0;
        Data            = null;
    }


    /**
     * Moves Month to the first day of the next month; December rolls into January of the next
     * year.
     */
    private void SetNextMonth() {
        int m;
		
        // The first day of the month, so that a short target month does not roll over.
        Month.set(Calendar.DAY_OF_MONTH, 1);
        m = Month.get(Calendar.MONTH);
        if (m == Calendar.DECEMBER) {
            Month.set(Calendar.YEAR, Month.get(Calendar.YEAR) + 1);
            Month.set(Calendar.MONTH, Calendar.JANUARY);
        }
        else {
            Month.set(Calendar.MONTH, m + 1);
        }
    }


    /**
     * Moves Month to the first day of the previous month; January rolls back into December of the
     * year before.
     */
    private void SetPrevMonth() {
	    int m;
		
        Month.set(Calendar.DAY_OF_MONTH, 1);
        m = Month.get(Calendar.MONTH);
	    if (m == Calendar.JANUARY) {
            Month.set(Calendar.YEAR, Month.get(Calendar.YEAR) - 1);
            Month.set(Calendar.MONTH, Calendar.DECEMBER);
        }
        else {
            Month.set(Calendar.MONTH, m - 1);
        }
	}


    protected int GetCols() {
        return Cols;
    }
    
    
    protected void SetColumnTitle(int column, String title) {
    	Title[column] = title;
    }

    
    protected void SetLabel(String label) {
    	Label = label;
    }
    
    
    /**
     * Called after every month change and before repaint; it must reload Data and Rows for Month.
     * This class does not reset SelectedRow when the month changes.
     */
    protected abstract void RefreshData();

    
    /**
     * UP and DOWN wrap around, e.g. UP on row 0 of 12 selects row 11. With no rows, UP sets
     * SelectedRow to -1, and GetSelectedIndex still reports -1.
     */
    protected void keyPressed(int keyCode) {
	    int key;

		key = getGameAction(keyCode);
        if (key == UP) {
            if (SelectedRow > 0) {
                SelectedRow--;
            }
            else {
                SelectedRow = Rows - 1;
            }
            repaint();
        }
        else
        if (key == DOWN) {
            if (SelectedRow < Rows - 1) {
                SelectedRow++;
            }
            else {
                SelectedRow = 0;
            }
            repaint();
        }
        else
        if (key == LEFT) {
        	SetPrevMonth();
			RefreshData();
			repaint();
        }
        else
        if (key == RIGHT) {
            SetNextMonth();
			RefreshData();
			repaint();
        }
    }


    /**
     * Same handling as keyPressed, so holding a key keeps moving the selection or the month.
     */
    protected void keyRepeated(int keyCode) {
	    int key;

		key = getGameAction(keyCode);
        if (key == UP) {
            if (SelectedRow > 0) {
                SelectedRow--;
            }
            else {
                SelectedRow = Rows - 1;
            }
            repaint();
        }
        else
        if (key == DOWN) {
            if (SelectedRow < Rows - 1) {
                SelectedRow++;
            }
            else {
                SelectedRow = 0;
            }
            repaint();
        }
        else
        if (key == LEFT) {
        	SetPrevMonth();
			RefreshData();
			repaint();
        }
        else
        if (key == RIGHT) {
            SetNextMonth();
			RefreshData();
			repaint();
        }
    }
	
	
    /**
     * A tap above the data area moves the selection up one row, and a tap below the drawn rows
     * moves it down one; paint then scrolls. A tap on a drawn row selects that row. Example with
     * all heights 14 and FirstVisibleRow 3: y = 50 gives 3 + (50 - 28) / 14 = row 4.
     */
    protected void pointerPressed(int x, int y) {
	    int selected_row;
	    
		// select row with scrolling if needed 
		if (y < LabelHeight + TitleHeight) {
		    if (SelectedRow > 0) {
                SelectedRow--;
                repaint();
            }
		}
		else
		if (y > LabelHeight + TitleHeight + VisibleRows * RowHeight) {
		    if (SelectedRow < Rows -1) {
		        SelectedRow++;
                repaint();
			}
		}
		else {
            selected_row = FirstVisibleRow + (y - LabelHeight - TitleHeight) / RowHeight;
	        if (selected_row >= FirstVisibleRow && selected_row < FirstVisibleRow + VisibleRows) {
		        SelectedRow = selected_row;
	    	    repaint();
			}
        }
		
		// Stored so pointerReleased can tell a sideways swipe from a tap.
		PointerPressedX = x;
		PointerPressedY = y;
	}
	
	
    /**
     * A swipe to the right shows the previous month and a swipe to the left the next. Example: a
     * press at x=100 released at x=130 with 10 pixels of vertical drift is a 30-pixel rightward
     * swipe, so the previous month is shown. Smaller moves change nothing.
     */
    protected void pointerReleased(int x, int y) {
	    if (PointerPressedX != -1 && PointerPressedY != -1) {
            // change month with slide horizontally
		    if ((PointerPressedY <= y && y - PointerPressedY < SLIDE_DELTA_Y)
			 || (PointerPressedY > y && PointerPressedY - y < SLIDE_DELTA_Y)) {
		        if (PointerPressedX < x && x - PointerPressedX > SLIDE_DELTA_X) {
				    SetPrevMonth();
					RefreshData();
					repaint();
		        }
				else
				if (PointerPressedX > x && PointerPressedX - x > SLIDE_DELTA_X) {
				    SetNextMonth();
					RefreshData();
					repaint();
			    }
			}
            PointerPressedX = -1;
		    PointerPressedY = -1;
        }
	}
	

    /**
     * Same row selection as pointerPressed, but the press position is kept, so a drag that ends as
     * a sideways swipe still changes the month.
     */
    protected void pointerDragged(int x, int y) {
	    int selected_row;
	
		// select row with scrolling if needed
		if (y < LabelHeight + TitleHeight) {
		    if (SelectedRow > 0) {
                SelectedRow--;
                repaint();
            }
		}
		else
		if (y > LabelHeight + TitleHeight + VisibleRows * RowHeight) {
		    if (SelectedRow < Rows -1) {
		        SelectedRow++;
                repaint();
			}
		}
		else {
	        selected_row = FirstVisibleRow + (y - LabelHeight - TitleHeight) / RowHeight;
            if (selected_row >= FirstVisibleRow && selected_row < FirstVisibleRow + VisibleRows) {
	            SelectedRow = selected_row;
		        repaint();
			}
		}
	}
	

    /**
     * Layout is recomputed on every call from the font, the data and the screen size. Then the
     * label, grid lines, headers and visible rows are drawn in that order, plus a centered message
     * when the table is empty.
     */
    protected void paint(Graphics g) {
	    int     i;
		int     j;
		int     total_cols_width;
		int     cell_width;
		int     old_clip_x;
		int     old_clip_y;
		int     old_clip_w;
		int     old_clip_h;

        int[] cols_width = new int[Cols];
        RowHeight     = CellFont.getHeight() + 2;
		LabelHeight   = RowHeight;
		TitleHeight   = RowHeight;
		BottomHeight  = RowHeight;

        // set columns with to zero
		for (i = 0; i < Cols; i++) {
		    cols_width[i] = 0;
		}
		
		// calculate columns width
		for (i = 0; i < Cols; i++) {
		    if (i != FloatColNum) {
			    if (Title[i] != null) {
				    // title cell
			        cell_width = CellFont.stringWidth(Title[i]);
			        // A text wider than the current column width sets the width to that text's
			        // width plus 2 pixels of padding.
			        if (cols_width[i] < cell_width) {
                        cols_width[i] = cell_width + 2;
			        }
				}
            }
        }
        for (i = 0; i < Rows; i++) {
		    for (j = 0; j < Cols; j++) {
			    if (j != FloatColNum) {
				    if (Data[i][j] != null) {
				        // data cell
					    cell_width = CellFont.stringWidth(Data[i][j]);
					    if (cols_width[j] < cell_width) {
				            cols_width[j] = cell_width + 2;
					    }
					}
				}
			}
        }
		
        if (FloatColNum != -1) {
		    // set width for strethed column in all available space
		    total_cols_width = 0;
            for (i = 0; i < Cols; i++) {
			    if (i != FloatColNum) {
                    total_cols_width += cols_width[i];
                }
			}
            // The stretched column gets whatever the other columns leave, e.g. 240 - (60 + 70) =
            // 110 pixels; if they already overflow the screen it gets 0.
            cols_width[FloatColNum] = getWidth() - total_cols_width;
            if (cols_width[FloatColNum] < 0) {
                 cols_width[FloatColNum] = 0;
            }
		}
        
        // Three rows are reserved for label, header and bottom; e.g. height 320 with RowHeight 14
        // gives (320 - 42) / 14 = 19 rows, then capped at Rows.
        VisibleRows = (getHeight() - LabelHeight - TitleHeight - BottomHeight) / RowHeight;
        if (VisibleRows > Rows) {
            VisibleRows = Rows;
        }
        // Keeps the window from running past the last row, e.g. after Rows shrinks on a month
        // change.
        if (FirstVisibleRow > Rows - VisibleRows) {
            FirstVisibleRow = Rows - VisibleRows;
        }
		
		// Then scrolls just enough to show SelectedRow: with 10 visible rows, first row 0 and
		// selection 15, the first row becomes 6, so rows 6 to 15 are drawn.
		if (SelectedRow < FirstVisibleRow) {
		    FirstVisibleRow = SelectedRow;
		}
		else
		if (SelectedRow >= FirstVisibleRow + VisibleRows) {
		    FirstVisibleRow = SelectedRow - VisibleRows + 1;
		}
        
        int last_visible_row = FirstVisibleRow + VisibleRows - 1;
		if (last_visible_row >= Rows) {
            last_visible_row = Rows - 1;
		}
        
        g.setFont(CellFont);
        // draw background
        g.setColor(COLOR_BACKGROUND);
        g.fillRect(0, 0, getWidth(), getHeight());
		
		// draw lines
		int curr_x = 0;
        int curr_y = 0;
		
		g.setColor(COLOR_LABEL_TEXT);
		
		// draw calendar label
        if (Label != null) {
			// memorize clip rectangle and set new one
			old_clip_x = g.getClipX();
			old_clip_y = g.getClipY();
			old_clip_w = g.getClipWidth();
			old_clip_h = g.getClipHeight();
			g.setClip(curr_x + 1, curr_y + 1, getWidth() - 1, LabelHeight - 1);
			g.drawString(Label, curr_x + 2, curr_y + LabelHeight - 1, Graphics.BOTTOM|Graphics.LEFT);
			// restore clip rectangle
			g.setClip(old_clip_x, old_clip_y, old_clip_w, old_clip_h);
		}
		
		// draw horizontal lines 
		g.setColor(COLOR_BORDER);
        curr_x = 0;
		curr_y = LabelHeight;
		// Draws VisibleRows + 2 lines: the top and bottom of the header and the bottom of each
		// visible row.
		for (i = 0; i <= VisibleRows + 1; i++) {
		    g.drawLine(0, curr_y, getWidth(), curr_y);
			curr_y += RowHeight;
		}
        
        // draw vertical lines
        curr_x = 0;
		curr_y = LabelHeight;
		for (i = 0; i <= Cols; i++) {
			if (i > 0 && i < Cols) {
                curr_x += cols_width[i - 1];
			}
			else
            if (i == Cols) {
                curr_x = getWidth();
			}
		    // The end y equals the bottom of the last visible row only because LabelHeight and
		    // TitleHeight equal RowHeight.
		    g.drawLine(curr_x, curr_y, curr_x, TitleHeight + (VisibleRows + 1) * RowHeight);
        }
		
		// draw headers
		curr_x = 0;
        curr_y = LabelHeight;
        for (i = 0; i < Cols; i++) {
		    // header background
			g.setColor(COLOR_HEAD_BACKGROUND);
		    g.fillRect(curr_x + 1, curr_y + 1, cols_width[i] - 1, TitleHeight - 1);
			// header text
	        g.setColor(COLOR_HEAD_TEXT);
			if (Title[i] != null) {
		        // memorize clip rectangle and set new one
				old_clip_x = g.getClipX();
                old_clip_y = g.getClipY();
                old_clip_w = g.getClipWidth();
                old_clip_h = g.getClipHeight();
                g.setClip(curr_x + 1, curr_y + 1, cols_width[i] - 1, TitleHeight - 1);
				if (Align[i] == ITEM_ALIGN_LEFT) {
				    g.drawString(Title[i], curr_x + 2, curr_y + TitleHeight - 1, Graphics.BOTTOM|Graphics.LEFT);
				}
				else
				if (Align[i] == ITEM_ALIGN_RIGHT) {
                    // Right alignment puts the end of the text at the column's right edge; the
                    // clip set above trims any overflow.
                    g.drawString(Title[i], curr_x + cols_width[i] - CellFont.stringWidth(Title[i]), curr_y + TitleHeight - 1, Graphics.BOTTOM|Graphics.LEFT);
                }
                // restore clip rectangle
                g.setClip(old_clip_x, old_clip_y, old_clip_w, old_clip_h);
			}
				
			if (i < Cols - 1) {
                curr_x += cols_width[i];
            }
            else {
                // The last column ends at the screen edge.
                curr_x = getWidth();
            }
        }
        
        // draw data
        curr_y = LabelHeight + TitleHeight;
		for (i = FirstVisibleRow; i <= last_visible_row; i++) {
            curr_x = 0;
            for (j = 0; j < Cols; j++) {
			    if (i == SelectedRow) {
	                g.setColor(COLOR_SEL_BODY_BACKGROUND);
					g.fillRect(curr_x + 1, curr_y + 1, cols_width[j] - 1, RowHeight - 1);
				    g.setColor(COLOR_SEL_BODY_TEXT);
			    }
				else {
                    g.setColor(COLOR_BODY_BACKGROUND);
					g.fillRect(curr_x + 1, curr_y + 1, cols_width[j] - 1, RowHeight - 1);
				    g.setColor(COLOR_BODY_TEXT);
			    }
				
				if (Data[i][j] != null) {
		            // memorize clip rectangle and set new one
					old_clip_x = g.getClipX();
                    old_clip_y = g.getClipY();
                    old_clip_w = g.getClipWidth();
                    old_clip_h = g.getClipHeight();
				    g.setClip(curr_x + 1, curr_y + 1, cols_width[j] - 1, RowHeight - 1);
                    if (Align[j] == ITEM_ALIGN_LEFT) {
				        g.drawString(Data[i][j], curr_x + 2, curr_y + RowHeight - 1, Graphics.BOTTOM|Graphics.LEFT);
				    }
				    else
                    if (Align[j] == ITEM_ALIGN_RIGHT) {
                        g.drawString(Data[i][j], curr_x + cols_width[j] - CellFont.stringWidth(Data[i][j]), curr_y + RowHeight - 1, Graphics.BOTTOM|Graphics.LEFT);
                    }
				    // restore clip rectangle
                    g.setClip(old_clip_x, old_clip_y, old_clip_w, old_clip_h);
				}
				
				if (j < Cols - 1) {
                    curr_x += cols_width[j];
                }
                else {
                    curr_x = getWidth();
                }
			}
			curr_y += RowHeight;
        }
		
		// The message is centered horizontally and placed at half the height left after the label
		// and header rows.
		if (Rows == 0) {
		    g.setColor(COLOR_LABEL_TEXT);
			// memorize clip rectangle and set new one
			old_clip_x = g.getClipX();
			old_clip_y = g.getClipY();
			old_clip_w = g.getClipWidth();
			old_clip_h = g.getClipHeight();
			g.setClip((getWidth() - CellFont.stringWidth(NO_DATA_MSG)) / 2, (getHeight() - LabelHeight - TitleHeight) / 2, CellFont.stringWidth(NO_DATA_MSG), RowHeight);
			g.drawString(NO_DATA_MSG, (getWidth() - CellFont.stringWidth(NO_DATA_MSG)) / 2, (getHeight() - LabelHeight - TitleHeight) / 2 + RowHeight, Graphics.BOTTOM|Graphics.LEFT);
			// restore clip rectangle
			g.setClip(old_clip_x, old_clip_y, old_clip_w, old_clip_h);
	    }
	}
	
	
	public Calendar GetMonth() {
	    return Month;
	}
	
	
	/**
	 * Returns -1 whenever there are no rows, whatever SelectedRow holds.
	 */
	public int GetSelectedIndex() {
	    if (Rows > 0) {
	    	return SelectedRow;
	    }
	    else {
	        return -1;
	    }
    }
	
}
