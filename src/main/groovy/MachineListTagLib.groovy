/**
 * Tag that renders the template named in attrs, passing attrs.data as the model.
 */
class MachineListTagLib {

     def machineList = {  attrs ->
       out << render(template: "${attrs.template}", model: [data: attrs.data])
     }
}
