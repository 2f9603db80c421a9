package com.leocardz.aelv.library;

/**
 * Stand-in for the aelv (animated expandable list view) library, which no registry serves: the
 * base class of a list item, with only the constructor that ListItem calls.
 */
public class AelvListItem {
}
