/**
 * Describes a named parameter whose valueType label, limited by constraints to the three
 * constants, maps through typeRef to the Java class its values use.
 */
class UserParameter {

    String name
    String valueType
    String description

    static TEXT = 'Text'
    static NUMBER = 'Number'
    static DATE = 'Date'

    /**
     * Keyed by the label constants, so looking up any other valueType string returns null.
     */
    static typeRef = [
        (TEXT): String.class,
        (NUMBER): Integer.class,
        (DATE): Date.class
    ]

    static belongsTo    = Operation

    static constraints = {
        name    blank:false
        valueType blank: false, inList: [TEXT, NUMBER, DATE]
        description nullable: true
    }

    String toString() {
        "Name: ${name} Type: ${valueType}"
    }

}
