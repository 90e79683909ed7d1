/*
 * Checks tag-based access: root always passes, otherwise one tag shared by userTags and
 * tagsObjectToEnable is enough.
 */
package util

class UserTag {

    // True for root, otherwise true if any of tagsObjectToEnable is among userTags
    static def enabled = { isRoot, userTags, tagsObjectToEnable ->
        def returned = false
        if (!isRoot) {
            // Null or empty tag lists leave the result false; the loop keeps scanning after a
            // match.
            tagsObjectToEnable?.each { tag ->
                if (userTags?.contains(tag)) {
                    returned = true
                }
            }
        } else {
            returned = true
        }
        return returned
    }

}
