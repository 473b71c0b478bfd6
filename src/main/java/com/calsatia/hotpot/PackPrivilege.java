/*
 * Serializable holder for one privilege row, filled from JSON by PrivilegeFragment.
 */
package com.calsatia.hotpot;

import java.io.Serializable;

public class PackPrivilege implements Serializable {
	public String titie;
	public String thumbnail;
	public String expire;
	public String image;
	public int topicId;
	public int point;	
	public String detail;
	public String warning;
}
