package recommendlist;

/** A recommended app from the server's list: its name, link, package, picture and text. */
public class AppInfo {
	private String mode, name, purl, uri, pic, info;

	public void setMode(String mode) { this.mode = mode; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPurl() { return purl; }
	public void setPurl(String purl) { this.purl = purl; }
	public String getUri() { return uri; }
	public void setUri(String uri) { this.uri = uri; }
	public void setPic(String pic) { this.pic = pic; }
	public String getInfo() { return info; }
	public void setInfo(String info) { this.info = info; }
}
