/*
 * Holds three counters, total, done and failed, each starting at zero.
 */
package com.jalvebex.chushou.model;

public class StatCounts
{
	public int total = 0;  /**< 全部 */
	public int done = 0;   /**< 已发布 */
	public int failed = 0; /**< 未发布 */
}
