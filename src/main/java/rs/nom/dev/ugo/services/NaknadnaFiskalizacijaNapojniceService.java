/*
 * Modal progress dialog that runs deferred fiscalisation of tips for one user on a SwingWorker and
 * then reports the outcome. run starts the worker before showing the dialog; because setVisible
 * blocks on a modal dialog, the worker's done method has to dispose it to release the caller. The
 * worker opens its own ActiveJDBC connection from the shared pool on the background thread. It
 * passes the progress bar and a skip list to Tip.naknadnoFiskalizujNapojnicaSve and stores the
 * returned counts, which done reads on the event thread. A change listener keeps the progress bar
 * text in the value/maximum form.
 */
package rs.nom.dev.ugo.services;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.Tip;
import rs.nom.dev.ugo.util.Language;

public class NaknadnaFiskalizacijaNapojniceService extends javax.swing.JDialog {
  /**
   * Creates new form NaknadnaFiskalizacijaNapojniceService
   */
  public NaknadnaFiskalizacijaNapojniceService(java.awt.Frame parent, boolean modal) {
    super(parent, modal);
    initComponents();
    setLocationRelativeTo(null);
      jProgressBar1.setStringPainted(true);
      jProgressBar1.setString("0/0");
      // Any change to the bar's model rewrites its text; for example, value 3 with maximum 10
      // shows "3/10".
      jProgressBar1.addChangeListener(new javax.swing.event.ChangeListener() {
          public void stateChanged(javax.swing.event.ChangeEvent e) {
              jProgressBar1.setString(jProgressBar1.getValue()+"/"+jProgressBar1.getMaximum());
          }
      });
  }
  
  public void run(int userId){
    NaknadnaFiskalizacijaNapojnice fiskalizacija = new NaknadnaFiskalizacijaNapojnice(userId);
      // The worker must be started before setVisible, because a modal setVisible does not return
      // until the dialog is closed.
      fiskalizacija.execute();
    setVisible(true);
  }
  class NaknadnaFiskalizacijaNapojnice extends SwingWorker<Void, Void>{
    private final int userId;
      /**
       * done shows result[1] out of result[0] and flags an error when result[1] is less than
       * result[0]; it stays null if the background work fails before assigning it.
       */
      int[] result;
      /**
       * Passed to Tip.naknadnoFiskalizujNapojnicaSve and read afterwards by done, which lists any
       * receipt numbers it holds.
       */
      final java.util.List<String> preskoceniBrojeviRacuna = new java.util.ArrayList<String>();
    NaknadnaFiskalizacijaNapojnice(int userId){
        this.userId=userId;
    }
    @Override
    public Void doInBackground(){
      try{
        // Base connections are bound to the thread, so the connection is opened on this worker
        // thread and closed in the finally below.
        Base.open(DBConnectionPool.INSTANCE.connectionPool);
        try{
        // Forces autocommit so each statement run during fiscalisation commits on its own.
        Base.connection().setAutoCommit(true);
            result = Tip.naknadnoFiskalizujNapojnicaSve(jProgressBar1, userId, preskoceniBrojeviRacuna);
        }finally{
        Base.close();
        }
      }catch(Exception ex){
        JOptionPane.showMessageDialog(null, "Database connection error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      return null;
    }
    /**
     * Runs on the event dispatch thread after doInBackground returns.
     */
    public void done(){
      try{
        String message = "<html><center>"+Language.get("Naknadno je fiskalizirano")+"<br>"+result[1]+"/"+result[0]+"<br>"+Language.get("računa izdanih bez JIR-a.")+"</center></html>";
        JLabel label = new JLabel(message);
        label.setFont(new java.awt.Font("Arial", 1, 36));
        label.setHorizontalAlignment(SwingConstants.CENTER);
            // A single-column grid stacks the labels in the order they are added: the optional
            // error line, the count line and the optional skipped list.
            JPanel panel = new JPanel(new java.awt.GridLayout(0, 1));
        if(result[1]<result[0]){
          String msgErr = "<html><center>!!! "+Language.get("GREŠKA U FISKALIZACIJI")+" !!!</center></html>";
          JLabel lblError = new JLabel(msgErr);
          lblError.setFont(new java.awt.Font("Arial", 1, 36));
          lblError.setForeground(java.awt.Color.RED);
                panel.add(lblError);
        }
            panel.add(label);

            if (preskoceniBrojeviRacuna != null && !preskoceniBrojeviRacuna.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("<html><div style='width:640px; text-align:center;'>");
                sb.append("Napojnice sljedećih računa NISU fiskalizirane jer je istekao zakonski rok od 48 sati (dva dana) od izdavanja računa:<br><br>");
                sb.append("<b>");
                // Receipt numbers are joined with commas; for example, the entries "12" and "15"
                // become "12, 15".
                for (int i = 0; i < preskoceniBrojeviRacuna.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(preskoceniBrojeviRacuna.get(i));
                }
                sb.append("</b>");
                sb.append("</div></html>");

                JLabel lblPreskoceni = new JLabel(sb.toString());
                lblPreskoceni.setFont(new java.awt.Font("Arial", 1, 22));
                lblPreskoceni.setForeground(new java.awt.Color(184, 134, 11));
                lblPreskoceni.setHorizontalAlignment(SwingConstants.CENTER);
                panel.add(lblPreskoceni);
            }

            JOptionPane.showMessageDialog(
                    null,
                    panel,
                    Language.get("Naknadna fiskalizacija"),
                    JOptionPane.PLAIN_MESSAGE
            );
      }catch(Exception ex){
          /* swallow */
      }
      // Placed outside the try so the progress dialog is disposed, and run's blocking setVisible
      // returns, even when building or showing the summary fails.
      NaknadnaFiskalizacijaNapojniceService.this.dispose();
    }
  }
  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    jLabel1 = new javax.swing.JLabel();
    jProgressBar1 = new javax.swing.JProgressBar();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    jLabel1.setFont(new java.awt.Font("Dialog", 1, 14)); // NOI18N
    jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    jLabel1.setText("Fiskalizacija... Pricekajte ...");
    jLabel1.setName("jLabel1"); // NOI18N

    jProgressBar1.setFont(new java.awt.Font("Dialog", 0, 14)); // NOI18N
    jProgressBar1.setName("jProgressBar1"); // NOI18N

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 243, Short.MAX_VALUE)
          .addComponent(jProgressBar1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 243, Short.MAX_VALUE))
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jLabel1)
        .addGap(18, 18, 18)
        .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 32, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(23, Short.MAX_VALUE))
    );

    pack();
  }// </editor-fold>//GEN-END:initComponents

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JLabel jLabel1;
  private javax.swing.JProgressBar jProgressBar1;
  // End of variables declaration//GEN-END:variables
}
