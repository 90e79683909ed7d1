/*
 * Tag that divides a byte count by 1024 per unit step and prints it with the unit letter appended,
 * or -1 if an attribute is missing.
 */
import java.text.DecimalFormat

/*
 * This TagLib allows to convert in the view bytes values to K, M, B, T.
 * Simply call <g:formatByte val="" type="K,M,B,T"/>
 * */
class SymbolicFormatterTagLib {

    def formatByte = { attrs ->
        if(attrs['val'] && attrs['type']){
            // For example, val "3145728" with type "M" divides twice and prints "3M".
            out << calcByte(new Long(attrs['val']),attrs['type']) + "${attrs['type']}"
        }else{
            out << '-1'
        }
    }

    private String calcByte(Long _byte,String _type){
        // Any type other than M, B or T keeps counter at 0, so it is divided once, as for K.
        def counter = 0

        if (_type?.equals("M")){
            counter = 1
        } else if (_type?.equals("B")){
            counter = 2
        } else if (_type?.equals("T")){
            counter = 3
        }
        def calc = _byte

        // divide by 1024 once for K, and once more for each higher unit
        (0..counter).each { calc = calc / 1024 }
        // Groovy division gives a BigDecimal here, and it is printed with at most two decimals.
        return new DecimalFormat("#.##").format(calc)

    }
}
