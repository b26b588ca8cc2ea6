/**
 * Holds one day's charge and income totals, in hundredths, for a wallet's per-day statistics; the
 * amounts can be updated after construction, the day label cannot.
 */
public class WalletChargeIncomePerDayStatisticsItemClass {

	private String Day;
	private long Charge, Income;
	
	public WalletChargeIncomePerDayStatisticsItemClass(String day, long charge, long income) {
		Day = day;
		Charge = charge;
		Income = income;
	}
	
	public void SetCharge(long charge) {
		Charge = charge;
	}
	
	public void SetIncome(long income) {
		Income = income;
	}

	public String GetDay() {
		return Day;
	}
	
	public long GetCharge() {
		return Charge;
	}
	
	public long GetIncome() {
		return Income;
	}
	
}
