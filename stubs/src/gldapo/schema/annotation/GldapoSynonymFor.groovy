// Stand-in for the Gldapo annotation: names the directory attribute a property is read from.
package gldapo.schema.annotation

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME)
@interface GldapoSynonymFor {
    String value()
}
