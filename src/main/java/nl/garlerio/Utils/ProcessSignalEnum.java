/*
 * Named process signals, each carrying its signal number, with NONE as 0; toString reports only
 * that number under the key process_signal, not the constant's name.
 */
package nl.garlerio.Utils;

public enum ProcessSignalEnum {
  NONE(0),
  SIGHUP(1),
  SIGINT(2),
  SIGQUIT(3),
  SIGKILL(9),
  SIGTERM(15),
  SIGCONT(18),
  SIGSTOP(19),
  SIGPWR(30);

  private final int m_process_signal;

  // Constructor
  private ProcessSignalEnum(int process_signal) {
    m_process_signal = process_signal;
  }

  // Public methods
  public int getProcessSignal() {
    return m_process_signal;
  }
  
  @Override
  public String toString() {
    KeyValueString kvs = new KeyValueString();
    kvs.append("process_signal", m_process_signal);
    return kvs.toString();
  }

}
