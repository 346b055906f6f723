import lansaren.anvil.journal.JournalReader;
import lansaren.anvil.journal.JournalWriter;
import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.service.NodeEventHandler;
import lansaren.anvil.service.ReliableServiceInvoker;
import lansaren.anvil.service.Service;
import lansaren.anvil.service.proxy.journaled.JournaledServiceProxy;
import lansaren.anvil.util.counter.Counter;

import java.nio.file.Path;

/**
 * Creates a journal, runs a service behind a journaled proxy, offers a few node status events, then
 * reads the journal back. Usage: java ... JournaledServiceExample.java <new journal folder>
 */
public class JournaledServiceExample {

    interface ClusterService extends Service, NodeEventHandler {
    }

    static class PrintingService implements ClusterService {

        @Override
        public String getName() {
            return "printer";
        }

        @Override
        public long getId() {
            return 1;
        }

        @Override
        public void onNodeStatusEvent(NodeStatusEvent event) {
            System.out.println("service received: " + event);
        }
    }

    public static void main(String[] args) throws Exception {
        Path directory = Path.of(args[0]);

        // 4 segments of 4 KiB in partitions of 64 KiB, with checksums, starting at position 0
        new JournalWriter(directory, 1, 4, 4096, 64 * 1024, System.currentTimeMillis(), true, 0).close();

        JournaledServiceProxy proxy = new JournaledServiceProxy(
                new JournalImage(directory), dir -> null,
                new PrintingService(), new ReliableServiceInvoker<>(),
                Thread::new, work -> Thread.onSpinWait(),
                Thread::new, work -> Thread.onSpinWait(),
                new Counter(), new Counter(), new Counter());
        proxy.open();

        for (int i = 0; i < 3; i++) {
            int term = i;
            // node status event layout: term @0, leaderNodeId @4, nodeId @8, nodeStatus ordinal @12
            proxy.offer(7, 13, NodeStatus.values()[i % 2], (status, buffer, offset) -> {
                buffer.putInt(offset, term);
                buffer.putInt(offset + 4, 1);
                buffer.putInt(offset + 8, 1 + term % 2);
                buffer.putByte(offset + 12, (byte) status.ordinal());
            });
        }
        proxy.close();

        try (JournalReader reader = new JournalReader(directory)) {
            while (reader.read((type, buffer, offset, length) ->
                    System.out.println("journal record: type " + type + ", length " + length)) != JournalReader.END_OF_STREAM) {
                // read to the end
            }
        }
    }
}
