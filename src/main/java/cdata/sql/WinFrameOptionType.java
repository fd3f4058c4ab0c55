/*
 * Names the kinds of bound a window frame option can use in SQL.
 */
package cdata.sql;

public enum WinFrameOptionType
{
  UNBOUNDED_PRECEDING,
  UNBOUNDED_FOLLOWING,
  CURRENT_ROW,
  PRECEDING,
  FOLLOWING;
}
