/*
 * A Swing button that starts a password change for AIM or ICQ when pressed. Any protocol other
 * than ICQ.protocolName is treated as AIM, and the stored credentials for that protocol must exist
 * first. The user re-enters the current password. If no password is stored yet, the entry is
 * simply saved through the ICQ handler's setUp. Otherwise a wrong entry shows an error, and a
 * correct one leads to a prompt that repeats until the new password comes back twice and matching.
 * The change is then sent through Client.changePassword or the ICQ handler's icqchangePassword.
 */
package pexit.aim;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

import pexit.ConfiguratorComponent;
import pexit.Main;
import pexit.util.MessageBox;
import pexit.util.Str;

public class ChangePasswordButton extends JButton implements ConfiguratorComponent{
    public String protocol;
    public ChangePasswordButton(String buttonName,String protocol){
        super(buttonName);
        this.protocol = protocol;
        ((Component)this).addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e){
                boolean icq = getProtocol().equals(ICQ.protocolName);
                String protocol = (icq)?ICQ.protocolName:Client.protocolName;
                // The ICQ handler is fetched up front because its setUp is used for both protocols
                // when no password is stored, and its icqchangePassword serves the ICQ change.
                ICQ icq_obj = (ICQ)AimLib.findHandler(ICQ.family);
                if(!icq){
                    if(Client.up==null){
                        Main.status(1, "Please enter your aim screen name first");
                        return;
                    }
                }else{
                    // Nothing can proceed until credentials exist for the chosen protocol, because
                    // the username and stored password are read from them next.
                    if(Client.icqUp==null){
                        Main.status(1, "Please enter your icq unique number first");
                        return;
                    }
                }
                String password =
                    (icq)?Client.icqUp.password:Client.up.password;
                String username =
                    (icq)?Client.icqUp.username:Client.up.username;

                String password_input = MessageBox.passwordOnce(Main.ui.getBestFrame(e.getSource()),
                                                                "Enter Password","Please Enter your " + protocol + " password ",null);
                // A null reply ends the flow without changing anything.
                if(password_input==null)return;
                // With no stored password, the entered one is saved through setUp under the
                // protocol label and username, and no change request is sent.
                if(password==null){
                    icq_obj.setUp(protocol,username,password_input);
                    return;
                }
                if(!password.equals(password_input)){
                    MessageBox.error(Main.ui.getBestFrame(e.getSource()), "Wrong Password");
                    return;
                }
                String saop = null;
                String[] password_vec = null;
                boolean ok = false;
                boolean changed = false;
                while(!ok){
                    // The reply is split on newlines, and the change proceeds only with exactly
                    // two equal tokens. For example, "abc\nabc" gives ["abc","abc"] and is
                    // accepted, while "abc\nabd" or a single token repeats the prompt.
                    saop = MessageBox.password(Main.ui.getBestFrame(e.getSource()),
                                               "Change Password ","Please enter your new password now",null);
                    if(saop==null){
                        ok = true;
                    }
                    Str str2 = new Str(saop, "\n");
                    password_vec = str2.getTokens();
                    if(password_vec.length==2)
                        if(password_vec[0].equals(password_vec[1])){
                            ok = true;
                            changed=true;
                        }
                }
                // changed is set only together with a matching pair, so reaching the next line
                // means password_vec[0] holds the new password.
                if(!changed)return;
                // The target is chosen by comparing against Client.protocolName. Any protocol
                // value other than that goes to the ICQ handler.
                if(getProtocol().equals(Client.protocolName))
                    Client.changePassword(password_vec[0]);
                else
                    icq_obj.icqchangePassword(password_vec[0]);

            }
        });
    };
    public String getProtocol(){
        return protocol;
    }
    /**
     * apply and changedValue do nothing. The button acts only through its mouse listener.
     */
    public void apply(){};
    public void changedValue(Object val){

    }
}
