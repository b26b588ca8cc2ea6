/**
 * Holds one category's name with its total amount, in hundredths, for a wallet's per-category
 * statistics; only the total can be changed.
 */
public class WalletTotalsPerCategoryStatisticsItemClass {

	private String CategoryName;
	private long Totals;
	
	public WalletTotalsPerCategoryStatisticsItemClass(String category_name, long totals) {
		CategoryName = category_name;
		Totals = totals;
	}
	
	public void SetTotals(long totals) {
		Totals = totals;
	}

	public String GetCategoryName() {
		return CategoryName;
	}
	
	public long GetTotals() {
		return Totals;
	}
	
}
