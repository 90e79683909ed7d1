/*
 * Converts one encoded string of element tokens into a map holding the element ids to add and the
 * ids to remove. The part before the list separator supplies ids to add, and the part after it
 * supplies ids to remove.
 */
package util

class AssignListSplitter {

  static LIST_SEPARATOR = "---"
  static ELEMENT_SEPARATOR = ","
  /**
   * Each token must split on this into exactly four parts, with the list id third and the element
   * id fourth.
   */
  static LIST_NAME_SEPARATOR= "_"
  static ASSIGNED_LIST_ID = "1"
  static ASSIGNABLE_LIST_ID = "2"

  static ADD_KEY = "elementsToAdd"
  static REMOVE_KEY = "elementsToRemove"

  // Splits "<assignable elements>---<assigned elements>" into the ids to add and to remove
  static parseList = { def listString ->
    Map returnedMap = [:]
    if (listString) {
      // Trailing empty parts are dropped, so "a---" yields a single part and no remove entry.
      def splittedLists = listString.split(LIST_SEPARATOR)
      if (splittedLists && splittedLists[0]) {
        def splittedElements = splittedLists[0].split(ELEMENT_SEPARATOR)
        List elementsToAdd = []
        splittedElements?.each{
          def elementName = it?.split(LIST_NAME_SEPARATOR)
          // For example, "x_y_2_42" adds "42", while tokens with any other part count or list id
          // are skipped.
          if ((elementName.size() == 4) && (elementName[2] == ASSIGNABLE_LIST_ID)) {
            elementsToAdd.add(elementName[3])
          }
        }
        returnedMap[ADD_KEY] = elementsToAdd
      }

      if ((splittedLists?.size() > 1) && splittedLists[1]) {
        def splittedElements = splittedLists[1].split(ELEMENT_SEPARATOR)
        List elementsToRemove = []
        splittedElements?.each{
          def elementName = it?.split(LIST_NAME_SEPARATOR)
          if ((elementName.size() == 4) && (elementName[2] == ASSIGNED_LIST_ID)) {
            elementsToRemove.add(elementName[3])
          }
        }
        // This key is absent when the second part is empty or missing.
        returnedMap[REMOVE_KEY] = elementsToRemove
      }
    }
    return returnedMap
  }
}
