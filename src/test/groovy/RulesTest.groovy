/*
 * Checks the parsing rules directly on their classes, without starting the application. Only
 * aLongAnswerIsReadWhole and finishedProcessesFreeTheirPoolSlot start real processes.
 */
import calvitia.CommandResponseManager
import calvitia.ServiceResponseManager
import calvitia.VirtResponseManager
import org.junit.Test
import util.AssignListSplitter

/**
 * The rules the jobs rest on: parsing func's answers, the assign lists of the edit forms and the
 * script headers.
 */
class RulesTest {

    @Test
    void assignListGivesElementsToAddAndToRemove() {
        // 'a_b_2_4' is added, 'a_b_1_5' before '---' is dropped, 'bad' is ignored, and 'a_b_1_7'
        // after '---' is removed.
        def parsed = AssignListSplitter.parseList('a_b_2_4,a_b_1_5,bad---a_b_1_7')
        assert parsed[AssignListSplitter.ADD_KEY] == ['4'] && parsed[AssignListSplitter.REMOVE_KEY] == ['7']
        // With nothing after '---' the map has no remove key at all.
        assert !AssignListSplitter.parseList('a_b_2_4---').containsKey(AssignListSplitter.REMOVE_KEY)
    }

    @Test
    void serviceAndCommandAnswersBecomeErrorsOrText() {
        def service = new ServiceResponseManager()
        assert service.status('3') == [err: '', text: 'Service Stopped']
        assert service.start('1').err == 'Error starting service: 1' && service.stop('1').err == 'Error stopping service: 1'
        // A '$' in a double-quoted string stays text; it is never interpolated.
        assert service.start("['REMOTE_ERROR', 'x', \"can't start \$name\"]").err == "can't start \$name"
        assert new VirtResponseManager().info("{'vm1': {'state': \"it's \$state\"}}").text == [vm1: [state: "it's \$state"]]
        assert service.stop("['REMOTE_ERROR', 'x', 'no service']").err == 'no service'
        def command = new CommandResponseManager()
        assert command.run("[0, 'out\\n', '']") == [err: '', text: 'out\n']
        assert command.run("[2, '', 'boom']").err == 'boom'
        assert command.run('').err
        assert command.run('[0, "it\'s $HOME\\n", \'\']').text == 'it\'s $HOME\n'
    }

    @Test(timeout = 60000L)
    void aLongAnswerIsReadWhole() {
        // All 100000 lines of seq must arrive; the timeout fails the test if reading blocks.
        assert new FuncService().executeCommand(['seq', '100000'], null, null).text.readLines().size() == 100000
    }

    @Test
    void finishedProcessesFreeTheirPoolSlot() {
        def service = new ThreadPoolService()
        service.maxNumber = 1
        service.addOperationToPool(['true'])
        // .@pool reads the field directly. Once the first process has ended, its slot frees up, so
        // with one slot the second process takes index 0.
        service.@pool[0].waitFor()
        service.addOperationToPool(['echo', 'again'])
        assert service.@pool[0].text == 'again\n'
    }

    @Test
    void hostMemoryIsReadFromTheBootLog() {
        // The first number, before 'k/', is taken as the memory.
        assert new VirtualMachineService().getHostMachineMemoryFromDmesg('Memory: 2048k/4096k available') == '2048'
    }
}
