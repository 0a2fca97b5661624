package model;

/** A VIP plan: Alipay and WeChat prices, the old price, the days it buys and its name. */
public class PriceItem {
	private float alipayPrice, weixinPrice;
	private String oldPrice, description;
	private int days;

	public float getAlipayPrice() { return alipayPrice; }
	public void setAlipayPrice(float alipayPrice) { this.alipayPrice = alipayPrice; }
	public float getWeixinPrice() { return weixinPrice; }
	public void setWeixinPrice(float weixinPrice) { this.weixinPrice = weixinPrice; }
	public String getOldPrice() { return oldPrice; }
	public void setOldPrice(String oldPrice) { this.oldPrice = oldPrice; }
	public int getDuration() { return days; }
	public void setDays(int days) { this.days = days; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
