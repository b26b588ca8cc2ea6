import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

/**
 * Table of one wallet's transactions for a month, newest first, optionally filtered by category
 * and date; the second column shows either category names or comments.
 */
public class WalletTransactionsTableClass extends CalendarTableClass  { 

    private final static String[] TITLE = {"Date",
                                            "",
                                            "Amount"};
    private final static String TITLE_CATEGORY = "Category";
    private final static String TITLE_COMMENT = "Comment";
    /** Column alignments: date, category/comment, amount */
    private final static int[] ALIGN = { ITEM_ALIGN_LEFT, ITEM_ALIGN_LEFT, ITEM_ALIGN_RIGHT };
    private final static int CHANGEABLE_COL_NUM = 1;
    /** Column that shows either the category name or the comment */
    private final static int FLOAT_COL_NUM = 1;
    /**
     * Specifies that category name should be displayed in the second column
     */
    public final static int VIEW_CATEGORIES = 1;
    /**
     * Specifies that comment should be displayed in the second column
     */
    public final static int VIEW_COMMENTS = 2;

    /** Wallet Id */
    private int     WalletId;
    /** Category id filter */
    private int     CategoryFilterId;
    /** Current view type */
    private int     ViewType;
    /** Stored transaction ids */
    private int[]   TransactionIds;
    /** Stored categories */
    private String[] Categories;
    /** Stored comments */
    private String[] Comments;
    /** Date filter */
    private Calendar DateFilter;


    public WalletTransactionsTableClass(Calendar month, int wallet_id, int category_filter_id, Calendar date_filter, int view_type, String wallet_name) {

        super(wallet_name, // label
                "", // empty string
                month, // month and year
                TITLE, // column titles
                ALIGN, // align
                CHANGEABLE_COL_NUM); // changeable column number


        WalletId = wallet_id;
        CategoryFilterId = category_filter_id;
        ViewType = view_type;

        if(date_filter != null) {
            // The filter date is copied into a new Calendar so later changes to the caller's
            // object do not alter this table's filter.
            DateFilter = Calendar.getInstance(date_filter.getTimeZone());
            DateFilter.setTime(date_filter.getTime());
        }
        else {
            DateFilter = null;
        }
        
        // An unknown view type gives an empty column title, and RefreshData likewise fills that
        // column with empty strings.
        if(ViewType == VIEW_CATEGORIES) {
            SetColumnTitle(FLOAT_COL_NUM, TITLE_CATEGORY);
        }
        else if (ViewType == VIEW_COMMENTS) {
            SetColumnTitle(FLOAT_COL_NUM, TITLE_COMMENT);
        }
        else  {
            SetColumnTitle(FLOAT_COL_NUM, "");
        }

        RefreshData();
    }

    /**
     * Displays month, year and the wallet balance for the month,
     * and fills the table with the wallet's transactions
     */
    protected   void RefreshData() {

        Calendar transaction_date = Calendar.getInstance();

        //set the label with month, year and wallet balance
        try {
            
            // A category id of 0 together with a null date means no filter; any other combination
            // marks the label "(filtered)".
            if(CategoryFilterId == 0 && DateFilter == null)
                SetLabel( UtilClass.GetCalendarMonthName(Month) + " " + Month.get(Calendar.YEAR) + " : " +
                    UtilClass.MoneyToString(TransactionStorageClass.GetBalanceForWalletIdMonthFilteredByCategoryIdDate(WalletId, CategoryFilterId, DateFilter, Month))  );
            else
                SetLabel( UtilClass.GetCalendarMonthName(Month) + " " + Month.get(Calendar.YEAR) + " (filtered) : " +
                    UtilClass.MoneyToString(TransactionStorageClass.GetBalanceForWalletIdMonthFilteredByCategoryIdDate(WalletId, CategoryFilterId, DateFilter, Month))  );

        }
        catch(Exception ex) {
            // If the balance cannot be read, the label still shows month and year, without the
            // balance.
            if(CategoryFilterId == 0 && DateFilter == null)
                SetLabel(UtilClass.GetCalendarMonthName(Month) + " " + Month.get(Calendar.YEAR) );
            else
                SetLabel(UtilClass.GetCalendarMonthName(Month) + " " + Month.get(Calendar.YEAR) + " (filtered)");
        }

        try {

            //get wallet transactions for the month, filtered and sorted by date
            Vector transactions = TransactionStorageClass.GetListForWalletIdMonthFilteredByCategoryIdDateSortedByDateRev(WalletId, CategoryFilterId, DateFilter, Month);


            //store transaction ids
            TransactionIds = new int[transactions.size()];
            //create a new data array
            Data = new String[transactions.size()][GetCols()];
            //and stored arrays
            Categories = new String[transactions.size()];
            // Categories and Comments hold both texts per row so SwitchView can swap the second
            // column without reloading from storage; they must stay the same length as Data.
            Comments = new String[transactions.size()];

            Rows = Data.length;
            SelectedRow = 0;

            for(int i = 0; i < transactions.size(); i++) {

                TransactionClass transaction = (TransactionClass)transactions.elementAt(i);

                //get category by id
                CategoryClass category = CategoryStorageClass.Get(transaction.GetCategoryId());
                // A missing category aborts the whole refresh: the catch below empties the table
                // rather than showing a partial list.
                if(category == null) {
                    throw new Exception("Invalid category");
                }

                String category_name = category.GetName();
                
                // One Calendar is reused for every row; only its time is reset per transaction.
                transaction_date.setTime(transaction.GetDate());

                //fill arrays
                TransactionIds[i] = transaction.GetId();


                //day hour:minute
                Data[i][0] = UtilClass.ZeroPad( transaction_date.get(Calendar.DAY_OF_MONTH))+ " " +  UtilClass.ZeroPad( transaction_date.get(Calendar.HOUR_OF_DAY) ) + ":" +
                         UtilClass.ZeroPad( transaction_date.get(Calendar.MINUTE) );
                

                if(ViewType == VIEW_CATEGORIES)
                    Data[i][FLOAT_COL_NUM] = category_name;
                else if (ViewType == VIEW_COMMENTS)
                    Data[i][FLOAT_COL_NUM] = transaction.GetComment();
                else
                    Data[i][FLOAT_COL_NUM] = "";
                
                //if amount > 0, precede with "+"
                if(transaction.GetAmount() > 0L)  {
                    // Positive amounts get an explicit "+"; zero and negative amounts use
                    // MoneyToString as is.
                    Data[i][2] = "+" + UtilClass.MoneyToString(transaction.GetAmount());
                }
                else
                    Data[i][2] = UtilClass.MoneyToString(transaction.GetAmount());

                Categories[i] = category_name;
                Comments[i] = transaction.GetComment();
            }

            
        }
        catch (Exception e) {
            //ids
            TransactionIds = new int[0];
            //create a new data array
            Data = new String[0][GetCols()];
            // On any failure the table is reset to zero rows, but Categories and Comments keep
            // whatever was assigned before the exception; SwitchView reads them only up to Rows,
            // which is now 0.
            Rows = Data.length;
            SelectedRow = 0;
        }


    }//RefreshData

    /**
     * Switches view type when * is pressed
     * @param key_code Key code
     */
    protected void keyPressed(int key_code)
    {
        // The view is switched before the base class handles the key, so whatever the base class
        // does with the same key sees the new column already filled.
        if(key_code == Canvas.KEY_STAR) {
            SwitchView();
        }
        super.keyPressed(key_code);

    }

    /**
     * Returns transaction id for selected row index
     * @param selected_index Row index
     * @return Transaction id
     */
    public int GetTransactionId(int selected_index)
    {
        // The index is not range-checked; it must be below the current row count, and after a
        // failed refresh every index is out of range.
        return TransactionIds[selected_index];
    }

    /**
     * Returns the current view type
     * @return Current view type
     */
    public int GetViewType() {
        return ViewType;
    }

    /**
     * Switches between category and comment views
     */
    public void SwitchView() {

        // Any view type other than the two known ones leaves the column and title unchanged; only
        // the repaint happens.
        if(ViewType == VIEW_CATEGORIES) {
            //comments
            for(int i = 0; i < Rows; i++) {
                Data[i][FLOAT_COL_NUM] = Comments[i];
            }
            ViewType = VIEW_COMMENTS;
            SetColumnTitle(FLOAT_COL_NUM, TITLE_COMMENT);
        }
        else if(ViewType == VIEW_COMMENTS)  {
            //categories
            for(int i = 0; i < Rows; i++) {
                Data[i][FLOAT_COL_NUM] = Categories[i];
            }
            ViewType = VIEW_CATEGORIES;
            SetColumnTitle(FLOAT_COL_NUM, TITLE_CATEGORY);
        }

        repaint();
    }
}
