package com.leocardz.aelv.library;

/**
 * Stand-in for the aelv (animated expandable list view) library, which no registry serves: the
 * base class of a row's view holder, with only the constructor that ListViewHolder calls.
 */
public class AelvListViewHolder {
}
