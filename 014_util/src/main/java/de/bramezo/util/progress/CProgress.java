/*
 * Mutable holder for one running progress's range, kept per identifier by ConsoleProgress.
 */
package de.bramezo.util.progress;

class CProgress
{
  int min;
  int max;
}
