/*
 * Chooses whether a window frame is measured in rows or in value range.
 */
package cdata.sql;

public enum WinFrameType
{
  ROWS,
  RANGE;
}
