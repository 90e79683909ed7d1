package calvitia

/**
 * Turns what func printed into the [err:, text:] map of FuncService when no manager of the module
 * knows the function: the output is the text, and no output or a remote error is the error.
 */
class DefaultResponseManager {

    Map defaultResponseCatcher(String ret) {
        if (!ret?.trim() || ret.contains('REMOTE_ERROR')) {
            return [err: ret?.trim() ?: 'No response from func', text: '']
        }
        return [err: '', text: ret]
    }
}
