/*
 * Holds one tree node: title, id, count, parent id, tag and expand state. Its children sit in a
 * raw List that starts empty rather than null. hasChildren can only be set, and nothing ties it to
 * the children list.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/** A node of the chapter or outline tree, with its sub-chapters. */
public class Chapter2 {
	private String title;
	private int id, num, fatherId, tag;
	private boolean hasChildren, expanded;
	/**
	 * A raw type, so elements of any type can be added, and readers must cast.
	 */
	private List children = new ArrayList();

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getNum() { return num; }
	public int getFatherId() { return fatherId; }
	public int getTag() { return tag; }
	public void setNum(int num) { this.num = num; }
	public void setFatherId(int fatherId) { this.fatherId = fatherId; }
	public void setTag(int tag) { this.tag = tag; }
	public void setHasChildren(boolean hasChildren) { this.hasChildren = hasChildren; }
	public boolean isExpanded() { return expanded; }
	public void setExpanded(boolean expanded) { this.expanded = expanded; }
	public List getChildren() { return children; }
	/**
	 * Replaces the list outright, so passing null makes getChildren return null.
	 */
	public void setChildren(List children) { this.children = children; }
}
