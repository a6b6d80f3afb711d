/*
 * Runs the main contact-list screen: it shows the contact groups through a ChatService list and
 * turns menu choices into calls on the shared context. Each menu is a MessageItem array whose
 * codes come back through onItemChosen, which opens further menus, screens, dialogs or server
 * requests. selectedItem, selectedGroup and selectedContact hold the item a command acts on.
 * pendingAction ties the later dialog, text-input or reply callbacks to the command that raised
 * them. Unread counts drive the notification menus, the blinking indicator, and the icon painted
 * at the right of the footer.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object serves as the key, action, screen, node and list listener, so several of these
 * callbacks are left empty. The constructor registers it with the active capability, and
 * reactivate and several commands register it again before they send a request.
 */
public class ContactListScreen extends ListScreen2 implements KeyHandler, ActionListener, ScreenListener, NodeListener, ListListener{

	/**
	 * The contact tree.
	 */
	private ChatService chatService;
	
	/**
	 * Notification icons are loaded on first use by paintContent and are shared by every instance.
	 */
	private static Image messageIcon=null;
	
	/**
	 * Like messageIcon, these are static, so every screen instance shares the same loaded images.
	 */
	private static Image callIcon=null;
	
	private static Image buzzIcon=null;
	
	private static Image authIcon=null;
	
	private static Image chatIcon=null;
	
	/**
	 * updateNotifications never drops fileIcon or voiceIcon, so once loaded they stay for as long
	 * as the class is loaded.
	 */
	private static Image fileIcon=null;
	
	private static Image voiceIcon=null;
	
	/**
	 * Text ids passed to MainApp.getText.
	 */
	public static int ID_1 = 1;
	/**
	 * These are plain mutable statics, not constants. Each holds the number in its own name and is
	 * passed to MainApp.getText to fetch a display string. A number skipped in the sequence simply
	 * has no field.
	 */
	public static int ID_501 = 501, ID_502 = 502, ID_503 = 503, ID_504 = 504, ID_505 = 505, ID_506 = 506, ID_507 = 507, ID_508 = 508, ID_509 = 509;
	public static int ID_513 = 513, ID_514 = 514, ID_515 = 515, ID_516 = 516, ID_517 = 517, ID_518 = 518, ID_519 = 519, ID_520 = 520;
	public static int ID_522 = 522, ID_523 = 523, ID_524 = 524, ID_525 = 525;
	public static int ID_526 = 526, ID_527 = 527, ID_528 = 528, ID_529 = 529, ID_530 = 530, ID_531 = 531, ID_532 = 532, ID_533 = 533;
	public static int ID_534 = 534, ID_535 = 535, ID_536 = 536, ID_537 = 537, ID_538 = 538, ID_539 = 539, ID_540 = 540, ID_541 = 541;
	public static int ID_542 = 542, ID_543 = 543, ID_544 = 544, ID_545 = 545, ID_546 = 546, ID_547 = 547;
	public static int ID_549 = 549, ID_550 = 550, ID_551 = 551, ID_553 = 553, ID_554 = 554, ID_556 = 556, ID_557 = 557, ID_558 = 558;
	public static int ID_559 = 559, ID_560 = 560, ID_561 = 561, ID_565 = 565, ID_567 = 567;
	public static int ID_570 = 570, ID_571 = 571, ID_572 = 572, ID_573 = 573, ID_574 = 574, ID_575 = 575, ID_576 = 576;
	public static int ID_578 = 578, ID_579 = 579, ID_580 = 580, ID_581 = 581, ID_582 = 582;
	public static int ID_584 = 584, ID_585 = 585, ID_586 = 586, ID_587 = 587, ID_588 = 588, ID_589 = 589, ID_590 = 590, ID_591 = 591;
	public static int ID_592 = 592, ID_593 = 593, ID_594 = 594, ID_595 = 595, ID_596 = 596, ID_597 = 597, ID_598 = 598, ID_599 = 599;
	public static int ID_600 = 600, ID_601 = 601, ID_602 = 602, ID_603 = 603, ID_604 = 604, ID_605 = 605, ID_606 = 606, ID_607 = 607;
	public static int ID_608 = 608, ID_609 = 609, ID_611 = 611;
	public static int ID_1001 = 1001, ID_1002 = 1002, ID_1003 = 1003, ID_1004 = 1004, ID_1005 = 1005, ID_1006 = 1006, ID_1007 = 1007, ID_1008 = 1008;
	public static int ID_1009 = 1009, ID_1010 = 1010, ID_1011 = 1011, ID_1012 = 1012;
	public static int ID_1018 = 1018, ID_1019 = 1019, ID_1020 = 1020, ID_1021 = 1021, ID_1022 = 1022, ID_1023 = 1023, ID_1024 = 1024;
	public static int ID_1026 = 1026, ID_1027 = 1027, ID_1028 = 1028, ID_1029 = 1029, ID_1030 = 1030;
	public static int ID_1032 = 1032, ID_1033 = 1033, ID_1034 = 1034, ID_1035 = 1035, ID_1036 = 1036, ID_1038 = 1038;
	public static int ID_1040 = 1040, ID_1041 = 1041, ID_1042 = 1042, ID_1043 = 1043, ID_1044 = 1044, ID_1045 = 1045, ID_1046 = 1046, ID_1047 = 1047;
	public static int ID_1049 = 1049, ID_1050 = 1050;
	public static int ID_1056 = 1056, ID_1057 = 1057, ID_1058 = 1058, ID_1059 = 1059, ID_1060 = 1060, ID_1061 = 1061, ID_1062 = 1062, ID_1063 = 1063;
	public static int ID_1064 = 1064, ID_1065 = 1065, ID_1066 = 1066, ID_1077 = 1077;
	public static int ID_1079 = 1079, ID_1080 = 1080, ID_1081 = 1081, ID_1082 = 1082;
	public static int ID_1084 = 1084, ID_1085 = 1085, ID_1086 = 1086, ID_1087 = 1087, ID_1088 = 1088, ID_1089 = 1089, ID_1090 = 1090, ID_1091 = 1091;
	public static int ID_1092 = 1092, ID_1093 = 1093, ID_1094 = 1094, ID_1095 = 1095, ID_1096 = 1096, ID_1098 = 1098;
	public static int ID_1099 = 1099, ID_1100 = 1100, ID_1101 = 1101, ID_1102 = 1102, ID_1103 = 1103, ID_1104 = 1104, ID_1105 = 1105, ID_1106 = 1106;
	public static int ID_1107 = 1107, ID_1108 = 1108, ID_1109 = 1109, ID_1110 = 1110;
	public static int ID_1502 = 1502, ID_1503 = 1503, ID_1504 = 1504, ID_1506 = 1506, ID_1507 = 1507, ID_1512 = 1512, ID_1513 = 1513, ID_1514 = 1514;
	public static int ID_1518 = 1518, ID_1519 = 1519, ID_1520 = 1520, ID_1521 = 1521, ID_1522 = 1522, ID_1523 = 1523, ID_1524 = 1524, ID_1525 = 1525;
	public static int ID_1526 = 1526, ID_1527 = 1527, ID_1528 = 1528, ID_1529 = 1529, ID_1530 = 1530, ID_1531 = 1531, ID_1532 = 1532, ID_1533 = 1533;
	public static int ID_1534 = 1534;
	public static int ID_2001 = 2001, ID_2002 = 2002, ID_2004 = 2004, ID_2005 = 2005, ID_2006 = 2006, ID_2501 = 2501;
	public static int ID_3001 = 3001, ID_3002 = 3002, ID_3003 = 3003, ID_3004 = 3004, ID_3005 = 3005, ID_3006 = 3006, ID_3007 = 3007, ID_3008 = 3008;
	public static int ID_3009 = 3009, ID_3010 = 3010, ID_3011 = 3011, ID_3012 = 3012, ID_3014 = 3014;
	public static int ID_3501 = 3501, ID_3502 = 3502, ID_3503 = 3503, ID_3504 = 3504, ID_3505 = 3505, ID_3506 = 3506, ID_3507 = 3507, ID_3508 = 3508;
	public static int ID_3509 = 3509, ID_3510 = 3510, ID_3511 = 3511, ID_3512 = 3512, ID_3513 = 3513;
	public static int ID_3515 = 3515, ID_3516 = 3516, ID_3517 = 3517, ID_3518 = 3518, ID_3519 = 3519, ID_3520 = 3520, ID_3521 = 3521, ID_3522 = 3522;
	public static int ID_3523 = 3523, ID_3524 = 3524, ID_3525 = 3525, ID_3526 = 3526, ID_3527 = 3527, ID_3528 = 3528, ID_3529 = 3529, ID_3530 = 3530;
	public static int ID_3531 = 3531, ID_3532 = 3532, ID_3533 = 3533, ID_3534 = 3534, ID_3535 = 3535, ID_3536 = 3536, ID_3537 = 3537, ID_3538 = 3538;
	public static int ID_3539 = 3539, ID_3540 = 3540, ID_3541 = 3541, ID_3542 = 3542, ID_3543 = 3543, ID_3544 = 3544, ID_3545 = 3545, ID_3546 = 3546;
	public static int ID_3547 = 3547, ID_3548 = 3548;
	public static int ID_4001 = 4001, ID_4002 = 4002, ID_4003 = 4003, ID_4004 = 4004, ID_4005 = 4005, ID_4006 = 4006, ID_4007 = 4007, ID_4008 = 4008;
	public static int ID_4010 = 4010, ID_4011 = 4011, ID_4012 = 4012, ID_4014 = 4014, ID_4015 = 4015, ID_4016 = 4016, ID_4017 = 4017;
	public static int ID_4019 = 4019, ID_4020 = 4020, ID_4021 = 4021, ID_4022 = 4022;
	public static int ID_4024 = 4024, ID_4025 = 4025, ID_4026 = 4026, ID_4027 = 4027, ID_4028 = 4028, ID_4029 = 4029, ID_4030 = 4030, ID_4031 = 4031;
	public static int ID_4032 = 4032, ID_4034 = 4034, ID_4035 = 4035, ID_4036 = 4036, ID_4037 = 4037, ID_4038 = 4038, ID_4039 = 4039, ID_4040 = 4040;
	public static int ID_4041 = 4041, ID_4042 = 4042, ID_4045 = 4045, ID_4046 = 4046, ID_4047 = 4047, ID_4048 = 4048, ID_4049 = 4049;
	public static int ID_4052 = 4052, ID_4053 = 4053, ID_4054 = 4054, ID_4055 = 4055, ID_4056 = 4056, ID_4058 = 4058;
	public static int ID_4061 = 4061, ID_4062 = 4062, ID_4063 = 4063, ID_4064 = 4064;
	public static int ID_4066 = 4066, ID_4067 = 4067, ID_4068 = 4068, ID_4069 = 4069, ID_4070 = 4070, ID_4072 = 4072, ID_4074 = 4074;
	public static int ID_4077 = 4077, ID_4078 = 4078, ID_4079 = 4079, ID_4080 = 4080, ID_4081 = 4081, ID_4082 = 4082;
	public static int ID_4085 = 4085, ID_4086 = 4086, ID_4087 = 4087, ID_4088 = 4088, ID_4089 = 4089, ID_4090 = 4090, ID_4092 = 4092;
	public static int ID_4094 = 4094, ID_4095 = 4095, ID_4097 = 4097, ID_4098 = 4098, ID_4099 = 4099;
	public static int ID_4103 = 4103, ID_4104 = 4104, ID_4105 = 4105, ID_4106 = 4106, ID_4107 = 4107, ID_4108 = 4108, ID_4109 = 4109, ID_4110 = 4110;
	public static int ID_4112 = 4112, ID_4113 = 4113, ID_4114 = 4114, ID_4501 = 4501, ID_4502 = 4502;
	public static int ID_5001 = 5001, ID_5002 = 5002, ID_5003 = 5003;
	public static int ID_5005 = 5005, ID_5006 = 5006, ID_5007 = 5007, ID_5008 = 5008, ID_5009 = 5009, ID_5010 = 5010, ID_5011 = 5011, ID_5012 = 5012;
	public static int ID_5015 = 5015, ID_5016 = 5016, ID_5017 = 5017, ID_5018 = 5018, ID_5019 = 5019, ID_5020 = 5020, ID_5021 = 5021, ID_5022 = 5022;
	public static int ID_5023 = 5023, ID_5024 = 5024, ID_5025 = 5025, ID_5026 = 5026, ID_5027 = 5027, ID_5028 = 5028, ID_5029 = 5029, ID_5030 = 5030;
	public static int ID_5031 = 5031, ID_5032 = 5032, ID_5033 = 5033, ID_5034 = 5034, ID_5035 = 5035, ID_5036 = 5036, ID_5037 = 5037, ID_5038 = 5038;
	public static int ID_5041 = 5041, ID_5042 = 5042, ID_5043 = 5043, ID_5044 = 5044, ID_5045 = 5045, ID_5046 = 5046, ID_5047 = 5047;
	public static int ID_5053 = 5053, ID_5054 = 5054, ID_5055 = 5055, ID_5056 = 5056, ID_5057 = 5057, ID_5058 = 5058, ID_5059 = 5059, ID_5060 = 5060;
	public static int ID_5061 = 5061, ID_5062 = 5062, ID_5063 = 5063, ID_5064 = 5064;
	public static int ID_5067 = 5067, ID_5068 = 5068, ID_5069 = 5069, ID_5070 = 5070, ID_5071 = 5071, ID_5072 = 5072, ID_5073 = 5073, ID_5074 = 5074;
	public static int ID_5075 = 5075;
	public static int ID_5079 = 5079, ID_5080 = 5080, ID_5081 = 5081, ID_5082 = 5082, ID_5083 = 5083, ID_5084 = 5084, ID_5085 = 5085, ID_5086 = 5086;
	public static int ID_5091 = 5091, ID_5092 = 5092, ID_5093 = 5093, ID_5094 = 5094, ID_5095 = 5095, ID_5096 = 5096, ID_5097 = 5097, ID_5098 = 5098;
	public static int ID_5501 = 5501, ID_5502 = 5502, ID_5503 = 5503, ID_5504 = 5504, ID_5505 = 5505, ID_5506 = 5506, ID_5507 = 5507, ID_5508 = 5508;
	public static int ID_5509 = 5509, ID_5510 = 5510, ID_5511 = 5511, ID_5512 = 5512, ID_5513 = 5513, ID_5514 = 5514, ID_5515 = 5515, ID_5516 = 5516;
	public static int ID_5517 = 5517, ID_5518 = 5518, ID_5519 = 5519, ID_5520 = 5520, ID_5521 = 5521, ID_5522 = 5522, ID_5523 = 5523, ID_5524 = 5524;
	public static int ID_5525 = 5525, ID_5526 = 5526, ID_5527 = 5527, ID_5528 = 5528, ID_5529 = 5529, ID_5530 = 5530, ID_5531 = 5531, ID_5532 = 5532;
	public static int ID_5533 = 5533, ID_5534 = 5534, ID_5535 = 5535, ID_5536 = 5536, ID_5537 = 5537, ID_5538 = 5538, ID_5539 = 5539, ID_5540 = 5540;
	public static int ID_5541 = 5541, ID_5542 = 5542;
	public static int ID_5544 = 5544, ID_5545 = 5545, ID_5546 = 5546, ID_5547 = 5547, ID_5548 = 5548, ID_5549 = 5549, ID_5550 = 5550, ID_5551 = 5551;
	public static int ID_5552 = 5552, ID_5553 = 5553, ID_5554 = 5554, ID_5556 = 5556, ID_5557 = 5557, ID_5558 = 5558, ID_5559 = 5559;
	public static int ID_5562 = 5562, ID_5563 = 5563, ID_5564 = 5564, ID_5565 = 5565, ID_5566 = 5566, ID_5567 = 5567, ID_5568 = 5568;
	public static int ID_6001 = 6001, ID_6002 = 6002, ID_6003 = 6003, ID_6004 = 6004, ID_6006 = 6006, ID_6007 = 6007;
	public static int ID_6009 = 6009, ID_6010 = 6010, ID_6011 = 6011, ID_6012 = 6012;
	public static int ID_6014 = 6014, ID_6015 = 6015, ID_6016 = 6016, ID_6017 = 6017, ID_6018 = 6018, ID_6019 = 6019, ID_6020 = 6020, ID_6021 = 6021;
	public static int ID_6022 = 6022, ID_6023 = 6023, ID_6024 = 6024, ID_6025 = 6025, ID_6026 = 6026, ID_6027 = 6027, ID_6028 = 6028, ID_6029 = 6029;
	public static int ID_6030 = 6030, ID_6033 = 6033, ID_6034 = 6034, ID_6035 = 6035;
	public static int ID_6037 = 6037, ID_6038 = 6038, ID_6039 = 6039, ID_6040 = 6040, ID_6041 = 6041, ID_6042 = 6042, ID_6043 = 6043, ID_6044 = 6044;
	public static int ID_6046 = 6046, ID_6047 = 6047, ID_6048 = 6048, ID_6049 = 6049, ID_6050 = 6050, ID_6051 = 6051, ID_6052 = 6052, ID_6053 = 6053;
	public static int ID_6054 = 6054, ID_6055 = 6055, ID_6056 = 6056, ID_6057 = 6057, ID_6058 = 6058, ID_6059 = 6059, ID_6060 = 6060, ID_6061 = 6061;
	public static int ID_6062 = 6062, ID_6063 = 6063, ID_6064 = 6064, ID_6065 = 6065;
	public static int ID_6068 = 6068, ID_6069 = 6069, ID_6070 = 6070, ID_6071 = 6071, ID_6072 = 6072, ID_6073 = 6073, ID_6074 = 6074;
	public static int ID_6076 = 6076, ID_6077 = 6077, ID_6078 = 6078, ID_6079 = 6079;
	public static int ID_6501 = 6501, ID_6502 = 6502, ID_6503 = 6503, ID_6504 = 6504;
	public static int ID_7001 = 7001, ID_7002 = 7002, ID_7003 = 7003, ID_7004 = 7004, ID_7005 = 7005, ID_7006 = 7006, ID_7007 = 7007, ID_7008 = 7008;
	public static int ID_7009 = 7009, ID_7010 = 7010, ID_7011 = 7011;
	public static int ID_7501 = 7501, ID_7502 = 7502, ID_7503 = 7503, ID_7504 = 7504, ID_8001 = 8001, ID_8002 = 8002, ID_8003 = 8003, ID_7505 = 7505;
	public static int ID_8501 = 8501, ID_8502 = 8502, ID_8503 = 8503, ID_8504 = 8504, ID_8505 = 8505, ID_8506 = 8506, ID_8507 = 8507, ID_8508 = 8508;
	public static int ID_8509 = 8509, ID_8510 = 8510, ID_8511 = 8511;
	public static int ID_9001 = 9001, ID_9002 = 9002, ID_9003 = 9003, ID_9004 = 9004, ID_9005 = 9005, ID_9006 = 9006, ID_9007 = 9007;
	public static int ID_9501 = 9501, ID_9502 = 9502, ID_9503 = 9503, ID_9504 = 9504, ID_9505 = 9505;
	public static int ID_9507 = 9507, ID_9508 = 9508, ID_9509 = 9509, ID_9510 = 9510;
	public static int ID_10001 = 10001, ID_10002 = 10002, ID_10003 = 10003, ID_10004 = 10004, ID_10005 = 10005, ID_10006 = 10006, ID_10007 = 10007;
	public static int ID_10008 = 10008, ID_10009 = 10009, ID_10010 = 10010;
	public static int ID_10501 = 10501, ID_10505 = 10505, ID_10506 = 10506, ID_10508 = 10508, ID_10509 = 10509;
	public static int ID_11001 = 11001, ID_11002 = 11002, ID_11003 = 11003, ID_11004 = 11004, ID_11005 = 11005, ID_11006 = 11006;
	public static int ID_11008 = 11008, ID_11009 = 11009, ID_11010 = 11010, ID_11011 = 11011;
	public static int ID_11013 = 11013, ID_11014 = 11014, ID_11015 = 11015, ID_11016 = 11016, ID_11017 = 11017, ID_11018 = 11018, ID_11019 = 11019;
	public static int ID_11020 = 11020, ID_11021 = 11021;
	public static int ID_11504 = 11504, ID_11505 = 11505, ID_11507 = 11507, ID_11508 = 11508, ID_11509 = 11509, ID_11510 = 11510, ID_11511 = 11511;
	public static int ID_11512 = 11512;
	public static int ID_12002 = 12002, ID_12003 = 12003, ID_12004 = 12004, ID_12005 = 12005, ID_12006 = 12006, ID_12007 = 12007, ID_12008 = 12008;
	public static int ID_12009 = 12009, ID_12010 = 12010, ID_12011 = 12011, ID_12012 = 12012, ID_12013 = 12013, ID_12014 = 12014, ID_12015 = 12015;
	public static int ID_12016 = 12016, ID_12017 = 12017, ID_12018 = 12018, ID_12019 = 12019, ID_12020 = 12020, ID_12021 = 12021, ID_12022 = 12022;
	public static int ID_12501 = 12501, ID_12502 = 12502, ID_12503 = 12503, ID_12504 = 12504, ID_12505 = 12505, ID_12506 = 12506, ID_12507 = 12507;
	public static int ID_12508 = 12508, ID_12509 = 12509, ID_12510 = 12510;
	public static int ID_12512 = 12512, ID_12513 = 12513, ID_12514 = 12514, ID_12515 = 12515, ID_12516 = 12516, ID_12517 = 12517, ID_12518 = 12518;
	public static int ID_12519 = 12519, ID_12520 = 12520, ID_12521 = 12521, ID_12522 = 12522, ID_12523 = 12523, ID_12524 = 12524, ID_12525 = 12525;
	public static int ID_12526 = 12526, ID_12527 = 12527, ID_12528 = 12528, ID_12529 = 12529, ID_12530 = 12530, ID_12531 = 12531, ID_12532 = 12532;
	public static int ID_12533 = 12533;
	public static int ID_13002 = 13002, ID_13004 = 13004, ID_13005 = 13005, ID_13006 = 13006, ID_13007 = 13007, ID_13008 = 13008, ID_13009 = 13009;
	public static int ID_13010 = 13010, ID_13011 = 13011, ID_13012 = 13012, ID_13013 = 13013, ID_13014 = 13014, ID_13015 = 13015;
	public static int ID_13501 = 13501, ID_13502 = 13502, ID_13503 = 13503, ID_13504 = 13504, ID_13505 = 13505;
	public static int ID_14001 = 14001, ID_14002 = 14002, ID_14003 = 14003, ID_14004 = 14004, ID_14005 = 14005, ID_14006 = 14006, ID_14501 = 14501;
	public static int ID_15001 = 15001, ID_15002 = 15002, ID_15003 = 15003, ID_15004 = 15004, ID_15005 = 15005, ID_15006 = 15006, ID_15007 = 15007;
	public static int ID_15008 = 15008, ID_15009 = 15009, ID_15010 = 15010, ID_15011 = 15011, ID_15012 = 15012;
	public static int ID_15501 = 15501, ID_15502 = 15502, ID_15503 = 15503, ID_15504 = 15504, ID_15505 = 15505, ID_15506 = 15506, ID_15507 = 15507;
	public static int ID_15508 = 15508, ID_15509 = 15509, ID_15510 = 15510, ID_15511 = 15511;
	
	/**
	 * After initContent this is the same Vector that context.getContactGroups() returns.
	 * onTextEntered inserts a new group just before its last element, so the group in the final
	 * slot stays last.
	 */
	private Vector groupList;
	
	/**
	 * Written only through setSelectedItem, which also passes the item to the pending session.
	 * Cases 15, 16, 17 and 97 cast it straight to Account or AccountList, so they rely on the menu
	 * having been opened for that kind of item.
	 */
	private Object selectedItem;
	
	/**
	 * Captured by command 17 and read later by commands 21 to 23 and by pendingAction 4 and 5.
	 * clearSelection resets it to null.
	 */
	private AccountList selectedGroup;
	
	/**
	 * Which dialog or input result is awaited: 1 add group, 2 delete contact, 3 message selection,
	 * 4 delete group, 5 rename group, 6 contact details, 8 account setup; -1 none.
	 */
	private int pendingAction = -1;
	/**
	 * Captured by command 16 and read later by commands 18 to 20 and by the pendingAction 2
	 * delete. clearSelection resets it to null.
	 */
	private Account selectedContact;
	
	/**
	 * The callbacks from here down to onResumed do nothing, so these events leave the screen's
	 * state unchanged.
	 */
	public void onItems(int percentage, Vector buddyList) {
	}

	public void onMediaError(Exception e, boolean fatal) {
	}

	public void onRecorded(byte[] data, long length) {
	}

	public void onCaptured(byte[] data) {
	}

	public void onItemSelected(int errorCode, MessageItem command) {
	}

	public void onConnected() {
	}

	public void onDisconnected() {
	}

	public void onTimeout() {
	}

	public void onResumed() {
	}

	/**
	 * Builds the popup for a group row. cmdCnt starts at 3 and gains 1 when VoIP is enabled. The
	 * array then holds 5 + cmdCnt slots, or 7 + cmdCnt when a notice row and its separator lead
	 * the menu. For example, with VoIP enabled and no unread items it has 9 entries: chat, call,
	 * message, three sharing entries, manage, separator, and options.
	 */
	public void showGroupMenu(AccountList group, boolean isDefault) {
		int cmdCnt=3;
		
		if(Nimbuzz.isVoipEnabled()){
			cmdCnt++;
		}
		boolean voiceCall=group.canVoiceCall();
		ChatScreen chatScreen = context.getChatScreen();
		String chatTitle = MainApp.getText(ID_4016);
		// The chat entry's title changes when the chat screen already has an entry named after
		// this group.
		if(chatScreen!=null){
			if(chatScreen.findEntry(group.name)!=null)
				chatTitle=MainApp.getText(ID_4017);
		}
		boolean canChat = group.canChat();
		boolean canMessage = group.canMessage();
		boolean hasOnline = group.hasOnlineMembers();
		
		// The notice is non-null only while the group has unread items. Its entry carries code 83,
		// which onItemChosen uses to expand or collapse the selected group.
		String notice=getGroupNotice(group);
        int off=0;
        MessageItem menus[] = null;
        if(notice!=null){
        	menus = new MessageItem[7+cmdCnt];
        	menus[off++] = new MessageItem(83, notice, null, true, false);
        	menus[off++] = new MessageItem(false,false);
        }else {
        	menus = new MessageItem[5+cmdCnt];
        }
        
        menus[off++] =new MessageItem(12,chatTitle,null,canChat,false);
        if(Nimbuzz.isVoipEnabled()){
			String voiceCallTitle = MainApp.getText(ID_4010);
			menus[off++] =new MessageItem(11,voiceCallTitle,null,voiceCall,false);
		}
        menus[off++] =new MessageItem(94,MainApp.getText(ID_4012),null,canMessage,false);
        
        menus[off++] =new MessageItem(76,MainApp.getText(ID_4008),null,hasOnline,false);
        menus[off++] =new MessageItem(87,MainApp.getText(ID_4090),null,hasOnline,false);
        menus[off++] =new MessageItem(92,MainApp.getText(ID_4095),null,hasOnline,false);
        // The manage entry is always built with a false flag here, while the options entry, code
        // 17, is flagged on only for groups that are not the default one.
        menus[off++] =new MessageItem(14,MainApp.getText(ID_4005),null,false,false);
        menus[off++] =new MessageItem(false,false);
        menus[off++] =new MessageItem(17,MainApp.getText(ID_4036),null,!isDefault,!isDefault);
        // The group name becomes the popup title. This screen is passed as both listeners, so the
        // chosen code comes back through onItemChosen.
        pushDialog(CommandMenu.create(menus,this,this,group.name));
	}

	/**
	 * Starts from 7 fixed entries (count 6 plus 1): chat, info, message, call, manage, separator,
	 * and options. One more slot is added each for VoIP, voice messages, media share and pending
	 * authorization, matching the conditional entries below.
	 */
	public void showContactMenu(Account contact) {
		// Worked sizing: with VoIP enabled, capture supported, no media share and no pending
		// authorization, count is 6 + 1 + 1 = 8 and the array holds 9 entries. Those are chat,
		// call, info, message, voice message, send file, manage, separator and options.
		boolean canCall=contact.canVoiceCall();
		boolean infoAvailable=contact.canRequestInfo();
		String chatTitle = MainApp.getText(ID_4014);
		ChatScreen chatScreen = context.getChatScreen();
		boolean hasChat=false;
		// hasChat stays false when no chat screen exists yet. It both picks the chat title and is
		// passed to canStartChat.
		if(chatScreen!=null){
			hasChat=chatScreen.containsEntry(contact);
			if(hasChat)
				chatTitle=MainApp.getText(ID_4015);
		}
		boolean allowChat=contact.canStartChat(hasChat);
		boolean canMessage=contact.canSendMessage();
		boolean canManage=contact.canManage();
		boolean awaitingAuth=contact.isAwaitingAuthorization();
		int count=6;
		boolean reachable=contact.isReachable();
		if(awaitingAuth){
			count++;
		}
		boolean voiceMessages=false;
		if(context.isCaptureSupported()){
			voiceMessages=true;
			count++;
		}
		if(Nimbuzz.isVoipEnabled()){
			count++;
		}
		boolean mediaShare=context.snapshotSupported;
		if(mediaShare){
			count++;
		}
		MessageItem menus[] = new MessageItem[count+1];
		int off=0;
		menus[off++] = new MessageItem(12,chatTitle,null,allowChat,false);
		if(Nimbuzz.isVoipEnabled()){
			menus[off++] = new MessageItem(11,MainApp.getText(ID_4007),null,canCall,false);
		}
		menus[off++] = new MessageItem(97,MainApp.getText(ID_4110),null,infoAvailable,false);
		menus[off++] = new MessageItem(91,MainApp.getText(ID_4094),null,canMessage,false);
		if(voiceMessages){
			menus[off++] = new MessageItem(92,MainApp.getText(ID_4095),null,canMessage,false);
		}
		menus[off++] = new MessageItem(76,MainApp.getText(ID_4008),null,reachable,false);
		if(mediaShare){
			menus[off++] = new MessageItem(87,MainApp.getText(ID_4090),null,reachable,false);
		}
		menus[off++] = new MessageItem(14,MainApp.getText(ID_4004),null,canManage,false);
		if(awaitingAuth){
			menus[off++] = new MessageItem(15,MainApp.getText(ID_4063),null,true,false);
		}
		// The options entry, code 16, is what captures selectedContact in onItemChosen, so
		// commands 18 to 20 act on the contact whose menu this was.
		menus[off++] = new MessageItem(false,false);
		menus[off++] = new MessageItem(16,MainApp.getText(ID_4036),null,true,true);
		pushDialog(CommandMenu.create(menus,this,this,contact.displayName));
	}

	/**
	 * Dispatches on the chosen command's code. A case that handles the command returns. A case
	 * that ends in break, or a code with no case, does nothing more. The codes come from the
	 * MessageItem arrays built in this class's menu methods.
	 */
	public void onItemChosen(MessageItem cmd){
		switch (cmd.lastKey) {
			case 1:
			{
				// Builds a five-entry submenu whose codes 52, 9, 34, 54 and 53 are handled by
				// their own cases below. Code 54 starts the add-group text input.
				MessageItem menus[] = new MessageItem[5];
				menus[0]=new MessageItem(52,MainApp.getText(ID_4001),null,true,false);
				menus[1]=new MessageItem(9,MainApp.getText(ID_1082),null,true,false);
				menus[2]=new MessageItem(34,MainApp.getText(ID_4112),null,true,false);
				menus[3]=new MessageItem(54,MainApp.getText(ID_4003),null,true,false);
				menus[4]=new MessageItem(53,MainApp.getText(ID_4002),null,true,false);
				showMenu(menus,cmd,MainApp.getText(ID_508));
				return;
			}
			case 2:
			{
				int pos = 0;
				// Three of these four entries carry code 48, and case 48 always calls
				// context.openPage(null, 6), so choosing any of them leads to the same call.
				MessageItem menus[]=new MessageItem[4];
				menus[pos++] = new MessageItem(48,MainApp.getText(ID_4113),null,true,false);
				menus[pos++] = new MessageItem(8,MainApp.getText(ID_4079),false,true);
				menus[pos++] = new MessageItem(48,MainApp.getText(ID_4114),null,true,false);
				menus[pos++] = new MessageItem(48,MainApp.getText(ID_4058),null,true,false);
				showMenu(menus, cmd,MainApp.getText(ID_611));
				return;
			}
			case 3:
			{
				MessageItem menus[]=new MessageItem[3];
				menus[0]=new MessageItem(34,MainApp.getText(ID_4025),null,true,false);
				menus[1]=new MessageItem(33,MainApp.getText(ID_4062),null,true,true);
				menus[2]=new MessageItem(35,MainApp.getText(ID_4061),null,true,true);
				showMenu(menus,cmd,MainApp.getText(ID_504));
				return;
			}
			// Dialog type 16 is also what onDialogTimedOut treats as the signal to quit the
			// application.
			case 4:
				context.showInfo(16,null, null,MainApp.getText(ID_6006),this,null);
				Nimbuzz.shutdown();
				return;
			case 5:
				context.showChatScreen();
				return;
			case 7:
				context.signOut();
				return;
			case 6:
			{
				// Finds the group whose name is the localized text ID_10004. That same name is
				// used for the whole-roster group in buildMessagesMenu and case 106. When no such
				// group exists, the command does nothing. The array holds 4 entries, or 5 with
				// VoIP. The last write uses pos without advancing it because it fills the final
				// slot.
				AccountList group=context.findGroup(MainApp.getText(ID_10004));
				if(group !=null){
					setSelectedItem(group);
					clearSelection();
					boolean voiceCall=group.canVoiceCall();
					ChatScreen chatScreen = context.getChatScreen();
					String chatTitle = MainApp.getText(ID_4016);
					if(chatScreen!=null){
						if(chatScreen.findEntry(group.name)!=null)
							chatTitle=MainApp.getText(ID_4017);
					}
					int size=4;
					boolean canChat=group.canChat();
					boolean canMessage=group.canMessage();
					if(Nimbuzz.isVoipEnabled()){
						size=4+1;
					}
					int pos=0;
					MessageItem menus[]=new MessageItem[size];
					if(Nimbuzz.isVoipEnabled()){
						menus[pos++]=new MessageItem(11,MainApp.getText(ID_4010),null,voiceCall,false);
					}
					menus[pos++]=new MessageItem(12,chatTitle,null,canChat,false);
					menus[pos++]=new MessageItem(94,MainApp.getText(ID_4012),null,canMessage,false);
					menus[pos++]=new MessageItem(14,MainApp.getText(ID_4005),null,false,false);
					menus[pos]=new MessageItem(54,MainApp.getText(ID_4003),null,true,false);
					pushMenu(menus,cmd);
					return;
				}
				break;
			}
			case 8:
			{
				Image onlineImage=context.getResources().loadIcon("nimbuzzonline");
				Image awayImage=context.getResources().loadIcon("away");
				Image dndImage=context.getResources().loadIcon("dnd");
				// The two size differences between the online and away icons are passed along with
				// both images to the away and do-not-disturb entries.
				int iconWidth=onlineImage.getWidth()-awayImage.getWidth();
				int iconHeight=onlineImage.getHeight()-awayImage.getHeight();
				int status=context.getLoginInfo().status;
				// Each entry's flag is false only for the status now in force, so the current
				// status is the one set apart. For example, after status 2 is chosen the away
				// entry gets false. The values 0, 2 and 4 match the three index branches of case
				// 84.
				MessageItem onlineCommand=new MessageItem(84,MainApp.getText(ID_4080),onlineImage,status!=0,false);
				MessageItem awayCommand=new MessageItem(84,MainApp.getText(ID_4081),onlineImage,awayImage,iconWidth,iconHeight,status!=2,false);
				MessageItem dndCommand=new MessageItem(84,MainApp.getText(ID_4082),onlineImage,dndImage,iconWidth,iconHeight,status!=4,false);
				MessageItem[] statusCommands=new MessageItem[]{onlineCommand,awayCommand,dndCommand};
				showMenu(statusCommands,cmd,null);
				return;
			}
			// Locked accounts open the SMS invitation by phone number. Existing accounts open the
			// account screen. With no accounts, the confirm dialog is raised under pendingAction
			// 8, which onDialogConfirmed picks up.
			case 9:
			{
				if(context.getSettings().accountsLocked){
					context.showSignIn(12,null);
					return;
				}
				Account[] accounts=context.getAccounts();
				if(accounts!=null && accounts.length!=0){
					context.showSignIn(8,null,accounts);
					return;
				}
				pendingAction=8;
				context.showInfo(7,null,MainApp.getText(ID_6065),this);
				return;
			}
			// Commands 11, 12, 14, 91 and 94 follow the same pattern: set a ChatSession action
			// number (3, 1, 4, 2 and 2 here), clear the pending session's selection, then let it
			// resolve its target. Command 11 runs only with VoIP enabled and otherwise falls to
			// break.
			case 11:
				if(Nimbuzz.isVoipEnabled()){
					ChatSession.setPendingAction(3);
					context.getPendingSession().clearSelection();
					context.getPendingSession().resolveTarget();
					return;
				}
				break;
			case 12:
				ChatSession.setPendingAction(1);
				context.getPendingSession().clearSelection();
				context.getPendingSession().resolveTarget();
				return;
			case 14:
				ChatSession.setPendingAction(4);
				context.getPendingSession().clearSelection();
				context.getPendingSession().resolveTarget();
				return;
			case 15:
				// Requests the profile of the selected contact. The entry exists only in the
				// contact popup when the contact awaits authorization, so selectedItem is an
				// Account at this point.
				context.requestProfile(((Account)selectedItem).jid,1);
				return;
			// The contact and group are captured when their context menus open (16, 17). The
			// follow-up commands 18 to 23 then act on that item even if the selection changes. Both
			// menus stack on the contact or group popup, which keeps the keys while it is open.
			case 16:
			{
				selectedContact=(Account)selectedItem;
				MessageItem menus[]=new MessageItem[3];
				menus[0]=new MessageItem(18,MainApp.getText(ID_4019),null,true,false);
				// Entry 19 is flagged off for permanent contacts and entry 20 for read-only ones.
				// Entry 18 is always on.
				menus[1]=new MessageItem(19,MainApp.getText(ID_4020),null,!selectedContact.isPermanent(),false);
				menus[2]=new MessageItem(20,MainApp.getText(ID_4021),null,!selectedContact.isReadOnly(),false);
				showDialog(menus,cmd,null);
				return;
			}
			case 17:
				selectedGroup=(AccountList)selectedItem;
				showDialog(new MessageItem[]{new MessageItem(21,MainApp.getText(ID_4037),null,true,false),
						new MessageItem(22,MainApp.getText(ID_4039),null,true,false),
						new MessageItem(23,MainApp.getText(ID_4038),null,true,false),
						new MessageItem(24,MainApp.getText(ID_4040),null,false,false)},cmd,null);
				return;
			case 18:
				context.showSignIn(4,selectedContact);
				return;
			case 19:
				// pendingAction 2 must be set before the confirmation shows, because
				// onDialogConfirmed chooses the removal branch from it.
				pendingAction=2;
				context.showInfo(7,null,MainApp.getText(ID_4032,selectedContact.displayName),this);
				return;
			case 20:
				context.showSignIn(5,selectedContact);
				return;
			case 21:
				context.showAccountList(1,selectedGroup);
				return;
			case 22:
				// The text input is prefilled with the current group name. onTextEntered sees
				// pendingAction 5 and renames selectedGroup on the local tree and on the server.
				pendingAction=5;
				context.showTextInput(null,this,MainApp.getText(ID_549),selectedGroup.name,25,0,false,null,null,false);
				return;
			case 23:
				// On confirmation, onDialogConfirmed sees pendingAction 4, takes this group off
				// each member, and removes the group from the tree.
				pendingAction=4;
				context.showInfo(7,null,MainApp.getText(ID_10003,selectedGroup.name),this);
				return;
			case 28:
				context.showChatRoomScreen(1);
				return;
			case 29:
				context.showChatRoomScreen(5);
				return;
			case 30:
				context.showChatRoomScreen(2);
				return;
			case 31:
				context.showChatRoomScreen(3);
				return;
			// Leaves each room with an open chat and closes the chat, clears all group chats, then
			// empties and collapses the current group before redrawing.
			case 32:
				for(int r=0;r<context.getRecentRooms().getCount();r++){
					// When no chat screen exists the lookup gives null, and the instanceof test
					// then skips the room. Only rooms found as RosterEntry objects are selected
					// and left.
					Object room=context.getChatScreen()==null?null:context.getChatScreen().findContact(((RosterEntry)context.getRecentRooms().getItems().elementAt(r)).jid);
					if(room instanceof RosterEntry){
						context.getChatScreen().selectConversation(room);
						context.getChatScreen().leaveChat(false);
					}
				}
				MessageStore.clearRecentRooms();
				context.getRecentRooms().clear();
				context.getRecentRooms().expanded=false;
				context.restoreScreen();
				return;
			case 33:
			{
				// Holds 7 entries, or 8 when snapshots are supported. The last entry's title joins
				// two texts with a space. It is written at pos without advancing, since it fills
				// the final slot.
				int size=7;
				if(context.snapshotSupported){
					size=7+1;
				}
				MessageItem menus[]=new MessageItem[size];
				int pos=0;
				menus[pos++]=new MessageItem(36,MainApp.getText(ID_4022),null,true,false);
				menus[pos++]=new MessageItem(37,MainApp.getText(ID_4047),null,true,false);
				if(context.snapshotSupported){
					menus[pos++]=new MessageItem(95,MainApp.getText(ID_4097),null,true,false);
				}
				menus[pos++]=new MessageItem(38,MainApp.getText(ID_4041),null,true,true);
				menus[pos++]=new MessageItem(39,MainApp.getText(ID_4030),null,true,false);
				menus[pos++]=new MessageItem(40,MainApp.getText(ID_4024),null,true,true);
				menus[pos++]=new MessageItem(41,MainApp.getText(ID_5079),null,true,false);
				menus[pos]=new MessageItem(42,MainApp.getText(ID_4026)+" "+MainApp.getText(ID_1),null,true,false);
				showMenu(menus,cmd,MainApp.getText(ID_580));
				return;
			}
			case 34:
				context.showConfirmScreen(19);
				return;
			case 35:
			{
				MessageItem menus[]=new MessageItem[4];
				menus[0]=new MessageItem(46,MainApp.getText(ID_4031),null,true,false);
				menus[1]=new MessageItem(96,MainApp.getText(ID_4099),null,true,false);
				menus[2]=new MessageItem(47,MainApp.getText(ID_4006),null,true,false);
				menus[3]=new MessageItem(48,MainApp.getText(ID_4058),null,true,false);
				pushMenu(menus,cmd);
				return;
			}
			case 36:
				context.openCaptureSettings(1);
				return;
			case 37:
				context.openCaptureSettings(8);
				return;
			case 38:
				showMenu(new MessageItem[]{new MessageItem(43,MainApp.getText(ID_4042),null,true,false),
						new MessageItem(44,MainApp.getText(ID_529),null,true,false)},cmd,MainApp.getText(ID_530));
				return;
			case 39:
				context.requestProfile(null,1);
				return;
			case 40:
			{
				// With VoIP enabled the extra entry takes index 0 and the other two shift to
				// indexes 1 and 2. Without VoIP they fill indexes 0 and 1.
				int count=2;
				if(Nimbuzz.isVoipEnabled()){
					count=2+1;
				}
				MessageItem menus[] = new MessageItem[count];
				int pos=0;
				if(Nimbuzz.isVoipEnabled()){
					pos=1;
					menus[0] =new MessageItem(49,MainApp.getText(ID_5008),null,true,false);
				}
				menus[pos] =new MessageItem(50,MainApp.getText(ID_5009),null,true,false);
				menus[pos+1] =new MessageItem(51,MainApp.getText(ID_5010),null,true,false);
				showMenu(menus,cmd,MainApp.getText(ID_524));
				return;
			}
			case 41:
				// The listener is registered before the request goes out so that the sync reply
				// reaches onNodeAction. That method restores the screen, which closes the progress
				// info shown here.
				context.getActiveCapability().setListener(this);
				context.showInfo(1,null,MainApp.getText(ID_6044),this);
				context.getActiveCapability().sendSyncRequest();
				return;
			case 42:
				context.openCaptureSettings(6);
				return;
			case 43:
				context.openCaptureSettings(7);
				return;
			case 44:
				context.openCaptureSettings(5);
				return;
			case 46:
				// Commands 46, 47 and 96 each show a progress info, register this screen, and send
				// one request. onNodeAction answers with the settings screen, the account editor,
				// or a text info respectively.
				context.showInfo(1,null,null,MainApp.getText(ID_6014),this,null);
				context.getActiveCapability().setListener(this);
				context.getActiveCapability().requestSettings("get",null,null,null);
				return;
			case 47:
				context.showInfo(1,null,null,MainApp.getText(ID_6015),this,null);
				context.getActiveCapability().setListener(this);
				context.getActiveCapability().requestAccountInfo();
				return;
			case 48:
				context.openPage(null, 6);
				return;
			case 49:
				context.openCaptureSettings(2);
				return;
			case 50:
				context.openCaptureSettings(3);
				return;
			case 51:
				context.openCaptureSettings(4);
				return;
			case 52:
				context.showSignIn(2,null);
				return;
			case 53:
				context.showAccountFormScreen(3,null,false,false);
				return;
			case 54:
				// The text input's listener is the contact screen from context, and pendingAction
				// 1 routes its text to the new-group branch of onTextEntered. The input opens only
				// when at least one service is available.
				pendingAction=1;
				if(context.getAvailableServices().length>0){
					context.showTextInput(null,context.getContactScreen(),MainApp.getText(ID_551),null,25,0,false,null,null,false);
					return;
				}
				break;
			case 58:
				context.showInbox(8);
				return;
			case 59:
				context.showInbox(2);
				return;
			case 60:
				context.showChatScreen();
				return;
			case 61:
			{
				int unread=MessageStore.getUnreadCount(1);
				String title=MainApp.getText(ID_4027);
				if(unread>0){
					title=title+" ("+unread+")";
				}
				showMenu(new MessageItem[]{new MessageItem(58,title,null,true,false),
						new MessageItem(59,MainApp.getText(ID_4028),null,true,false)},cmd,null);
				return;
			}
			case 62:
				context.showInbox(4);
				return;
			case 63:
				context.showInbox(3);
				return;
			case 64:
				context.showInbox(5);
				return;
			case 65:
				context.showInbox(1);
				return;
			case 76:
				// A single contact, or a group without group actions, opens the file browser. A
				// group that allows group actions goes to sign-in screen 17, the same as command
				// 104. The selected contacts are cleared in both paths.
				if(!isGroupAction()){
					context.setSelectedContacts(null);
					new FileBrowser(context).showRoots();
					return;
				}
				context.setSelectedContacts(null);
				context.showSignIn(17,null);
				return;
			case 78:
				// With at most one unread file, that file opens directly. With more, the file
				// inbox opens.
				if(MessageStore.getUnreadCount(6)<=1){
					openPendingFile();
					return;
				}
				context.showInbox(6,true);
				return;
			case 82:
				context.showInbox(6,true);
				return;
			case 83:
			{
				Object obj=chatService.getSelectedItem();
				if(obj instanceof ListBase){
					if(!((ListBase)obj).expanded){
						chatService.expandGroup();
						return;
					}
					chatService.collapseGroup();
					return;
				}
				break;
			}
			case 84:
				// cmd.index is the row chosen in the status menu built by case 8, in the order
				// online (0), away (1), do-not-disturb (2). Presence is sent first, and then the
				// stored status changes. updateStatusIcon then shows the matching header icon.
				switch(cmd.index){
				  case 0: 
					  context.getActiveCapability().sendPresence(2,null,"10",0,context.getLoginInfo().getStatusText(),null);
					  context.getLoginInfo().status=0;
					  break;
				  case 1: 
					  context.getActiveCapability().sendPresence(2,null,"7",2,context.getLoginInfo().getStatusText(),null);
					  context.getLoginInfo().status=2;
					  break;
				  case 2: 
					  context.getActiveCapability().sendPresence(2,null,"1",4,context.getLoginInfo().getStatusText(),null);
					  context.getLoginInfo().status=4;
					  break;
				  default:
					  break;
				}
				updateStatusIcon();
				return;
			case 87:
			{
				// Group actions go to sign-in screen 18. Otherwise the file transfer opens for the
				// contacts that getSelectedContacts returns.
				if(isGroupAction()){
					context.showSignIn(18,null);
					return;
				}
				Account[] contacts=getSelectedContacts();
				context.openFileTransfer(30,null,false,contacts,null,0L);
				return;
			}
			case 89:
				context.showInbox(7);
				break;
			case 91:
				pendingAction=3;
				ChatSession.setPendingAction(2);
				context.getPendingSession().clearSelection();
				context.getPendingSession().resolveTarget();
				return;
			case 92:
				// For a contact, the recipients are stored on the context before the permission
				// check, and the voice prompt opens only if audio permission is granted. For a
				// group with group actions, sign-in screen 19 opens instead under the same check.
				// A denied permission falls to break.
				if(!isGroupAction()){
					Account[] recipients=getSelectedContacts();
					context.setSelectedContacts(recipients);
					if(context.checkAudioPermission(false)){
						context.showVoicePrompt(recipients);
						return;
					}
					break;
				}
				if(context.checkAudioPermission(true)){
					context.showSignIn(19,null);
					return;
				}
				break;
			case 93:
				// Passing true builds the options-menu form of the notifications list. That form
				// always offers the voice, chat, authorization and file entries, even at zero.
				showMenu(buildNotificationsMenu(true),cmd,null);
				return;
			case 94:
				pendingAction=3;
				ChatSession.setPendingAction(2);
				context.getPendingSession().clearSelection();
				context.getPendingSession().resolveTarget();
				return;
			case 95:
				context.openCaptureSettings(10);
				return;
			case 96:
				context.showInfo(1,null,null,MainApp.getText(ID_6070),this,null);
				context.getActiveCapability().setListener(this);
				context.getActiveCapability().requestCredit();
				return;
			// pendingAction 6 and awaitedJid (jid plus resource) are what onNodeAction checks
			// before it shows the details. Both must be set before the request goes out.
			case 97:
			{
				pendingAction=6;
				Account ct=(Account)selectedItem;
				context.getActiveCapability().setListener(this);
				context.showInfo(1,null,MainApp.getText(ID_6079,ct.displayName),this);
				context.awaitedJid = ct.jid+ct.getResource();
				context.getActiveCapability().requestContactDetails(context.awaitedJid);
				return;
			}
			case 100:
				showMenu(buildMessagesMenu(),cmd,MainApp.getText(ID_505));
				return;
			case 101:
				context.showInbox(8);
				return;
			case 102:
				context.showInbox(2,true);
				return;
			case 104:
				context.setSelectedContacts(null);
				context.showSignIn(17,null);
				return;
			case 105:
				context.showSignIn(18,null);
				return;
			case 106:
			{
				// Acts like command 94 but for the whole-roster group. It selects that group,
				// clears the captured group and contact, and resolves the pending session's target
				// with action 2. It does nothing when the group is missing.
				AccountList group=context.findGroup(MainApp.getText(ID_10004));
				if(group !=null){
					setSelectedItem(group);
					clearSelection();
					pendingAction=3;
					ChatSession.setPendingAction(2);
					context.getPendingSession().resolveTarget();
					return;
				}
				break;
			}
			case 107:
				if(context.checkAudioPermission(true)){
					context.showSignIn(19,null);
					return;
				}
				break;
			case 108:
				context.openFileTransfer(51,null);
				return;
			case 109:
				context.rateApp();
				return;
			default:
				break;
		}
	}
	
	/**
	 * Holds 5 fixed entries, plus one for media share and one for voice messages. The sizing and the
	 * conditional entries must stay in step. The last write does not advance count because it is
	 * the final slot.
	 */
	private MessageItem[] buildMessagesMenu(){
		boolean mediaShare=false;
		int cmdSize=4;
		if(context.snapshotSupported){
			cmdSize=4+1;
			mediaShare=true;
		}
		int total=cmdSize+1;
		boolean voiceMessages=false;
		if(context.isCaptureSupported()){
			total++;
			voiceMessages=true;
		}
		
		// When the whole-roster group is missing, both the message and online-dependent entries
		// get a false flag.
		AccountList allContacts=context.findGroup(MainApp.getText(ID_10004));
		boolean canMessage=false;
		if(allContacts != null){
			canMessage=allContacts.canMessage();
		}
		boolean hasOnline=false;
		if(allContacts != null){
			hasOnline=allContacts.hasOnlineMembers();
		}
		String unreadMsgs="";
		// For example, 3 unread messages make the inbox title end in " (3)". With none, the title
		// carries no suffix.
		int totalMissedMsgs= MessageStore.getUnreadCount(1);
		if(totalMissedMsgs>0){
			unreadMsgs=unreadMsgs+" (" +totalMissedMsgs+")";
		}

		MessageItem menuItems[] = new MessageItem[total];
		int count=0;
		// Codes 101, 108, 102, 106, 104, 105 and 107 map to their own cases in onItemChosen. With
		// snapshots and capture both supported the menu has 7 entries.
		menuItems[count++] = new MessageItem(101,MainApp.getText(ID_4027)+unreadMsgs,null,true,false);
		menuItems[count++] = new MessageItem(108,MainApp.getText(ID_10010),null,true,false);
		menuItems[count++] = new MessageItem(102,MainApp.getText(ID_4028),null,true,false);
		menuItems[count++] =new MessageItem(106,MainApp.getText(ID_4094),null,canMessage,false);
		menuItems[count++] =new MessageItem(104,MainApp.getText(ID_4008),null,hasOnline,false);
		if(mediaShare){
			menuItems[count++] =new MessageItem(105,MainApp.getText(ID_4090),null,hasOnline,false);
		}
		if(voiceMessages){
			menuItems[count] =new MessageItem(107,MainApp.getText(ID_4095),null,hasOnline,false);
		}
		
		return menuItems;
	}
	
	/**
	 * Builds the unread-items list. With isOptionMenu true, messageCount stays 0 so the messages
	 * entry is left out, and the voice, chat, authorization and file entries are added even with
	 * nothing unread. With false, only kinds that have unread items are added, and the messages
	 * and files entries use codes 65 and 78 instead of 61 and 82. count must match the entries
	 * written. Example, false: 2 unread chats, 1 unread file, nothing else and no open chats give
	 * [files (1), chats (2)].
	 */
	private MessageItem[] buildNotificationsMenu(boolean isOptionMenu) {
		int count=0;
		int messageCount=0;
		if(!isOptionMenu){
			messageCount=MessageStore.getUnreadCount(1);
		}
		boolean addVoiceMail=false;
		boolean addAuth=false;
		boolean addFiles=false;
		boolean addUpdates=false;
		boolean addChats=false;
		int chatCount=MessageStore.getUnreadCount(3);
		int authCount=MessageStore.getUnreadCount(4);
		int updateCount=MainApp.getPendingContactCount();
		int fileCount=MessageStore.getUnreadCount(6);
		int voiceMails=MessageStore.getUnreadCount(7);
		int messageCode=61;
		boolean addMessages=false;
		boolean addActiveChats=false;
		if(!isOptionMenu){
			messageCode=65;
		}
		String messageTitle=MainApp.getText(ID_4048);
		if(messageCount>0){
			addMessages=true;
			count++;
			messageTitle=messageTitle+" ("+messageCount+")";
		}
		String voiceTitle=MainApp.getText(ID_4092);
		if(voiceMails>0){
			voiceTitle=voiceTitle+" ("+voiceMails+")";
			count++;
			addVoiceMail=true;
		}else if(isOptionMenu){
			count++;
			addVoiceMail=true;
		}
		String chatTitle=MainApp.getText(ID_4029);
		if(chatCount>0){
			addChats=true;
			count++;
			chatTitle=chatTitle+" ("+chatCount+")";
		}else if(isOptionMenu){
			count++;
			addChats=true;
		}
		String authTitle=MainApp.getText(ID_4049);
		if(authCount>0){
			count++;
			authTitle=authTitle+" ("+authCount+")";
			addAuth=true;
		}else if(isOptionMenu){
			addAuth=true;
			count++;
		}
		String updateTitle=MainApp.getText(ID_4098);
		if(updateCount>0){
			updateTitle=updateTitle+" ("+updateCount+")";
			addUpdates=true;
			count++;
		}
		// Open conversations add an entry that is always placed first, at index 0.
		if(context.getChatScreen()!=null && context.getChatScreen().getItems().size()>0){
			addActiveChats=true;
			count++;
		}
		int fileCode=82;
		if(!isOptionMenu){
			fileCode=78;
		}
		String fileTitle=MainApp.getText(ID_4074);
		if(fileCount>0){
			fileTitle=fileTitle+" ("+fileCount+")";
		}
		// This condition is true when isOptionMenu is set or when at least one file is unread.
		if(isOptionMenu || !isOptionMenu && fileCount>0){
			count++;
			addFiles=true;
		}
		
		MessageItem cmdList[] = new MessageItem[count];
		int pos=0;
		if(addActiveChats){
			cmdList[0]= new MessageItem(60,MainApp.getText(ID_4064),null,true,false);
			pos=1;
		}
		if(addMessages){
			cmdList[pos++]= new MessageItem(messageCode,messageTitle,null,true,isOptionMenu);
		}
		if(addVoiceMail){
			cmdList[pos++]= new MessageItem(89,voiceTitle,null,true,false);
		}
		if(addAuth){
			cmdList[pos++]= new MessageItem(62,authTitle,null,true,false);
		}
		if(addFiles){
			cmdList[pos++]= new MessageItem(fileCode,fileTitle,null,true,false);
		}
		if(addChats){
			cmdList[pos++]= new MessageItem(63,chatTitle,null,true,false);
		}
		// The updates entry is written at pos without advancing it, because when present it is the
		// final slot.
		if(addUpdates){
			cmdList[pos]= new MessageItem(64,updateTitle,null,true,false);
		}
		
		return cmdList;
	}

	/**
	 * Rebuilds the main menu: 10 entries, or 12 when chats are open and an extra conversations
	 * entry and separator lead the menu. While a menu is open no menu is built, and pendingRefresh is
	 * set instead.
	 */
	public void onEnter(){
		// menuOpen and pendingRefresh are inherited state. Skipping the rebuild while a menu is
		// showing avoids replacing that menu under the user.
		if(!menuOpen){	
			ChatScreen chatScreen = context.getChatScreen();
			MessageItem[] menus = null;
			int c=0;
			// Open conversations put a conversations entry (code 5) and a separator ahead of the
			// 10 standard entries. For example, one open chat makes 12 entries.
			boolean isChatActive = chatScreen!=null && chatScreen.getItems() !=null && chatScreen.getItems().size()>0 ;
			if(isChatActive){
				menus=new MessageItem[12];
				menus[c++] = new MessageItem(5,MainApp.getText(ID_1038));
				menus[c++] = new MessageItem(false,false);
			}else{	
				menus=new MessageItem[10];
			}
				
			String unreadMsgs="";
			if(MessageStore.getUnreadCount(1)>0){
				unreadMsgs=unreadMsgs+" (" +MessageStore.getUnreadCount(1)+")";
			}
			// Codes 2, 1, 100, 6, 3, 109, 7 and 4 are handled in onItemChosen: submenus for 2, 1,
			// 100, 6 and 3, then rating, sign-out and the quit dialog.
			menus[c++]= new MessageItem(2, MainApp.getText(ID_1020), null, true, true);
			menus[c++]= new MessageItem(1, MainApp.getText(ID_1062), false, true);
			menus[c++]= new MessageItem(false,false);
			menus[c++] = new MessageItem(100,MainApp.getText(ID_4048)+unreadMsgs,null,true,true);
			menus[c++] = new MessageItem(6,MainApp.getText(ID_1005),false,true);
			menus[c++] = new MessageItem(false,false);			
			menus[c++] = new MessageItem(3,MainApp.getText(ID_1023),false,true);
			menus[c++] = new MessageItem(109,MainApp.getText(ID_1107),false,false);	
			menus[c++] = new MessageItem(7,MainApp.getText(Strings.labelSignOut),false,false);
			menus[c++] = new MessageItem(4,MainApp.getText(ID_1019),false,false);
			setMainMenu(menus);
			setTitle(null);
		}else {
			pendingRefresh = true;
		}
	}
	
	/**
	 * Builds the popup for the recent-rooms node: 7 entries, or 9 when unread items add the notice
	 * row (code 83) and a separator. The leave-all entry, code 32, is flagged on only when at
	 * least one recent room exists.
	 */
	public void showChatRoomMenu(){
		int i=0;
		String notice = getGroupNotice(context.getRecentRooms());
		MessageItem[] cmd=null;
		if(notice!=null){
			cmd=new MessageItem[9];
			cmd[i++] = new MessageItem(83,notice,null,true,false);
			cmd[i++] = new MessageItem(false,false);
		}else{
			cmd=new MessageItem[7];
		}	
		
		cmd[i++] = new MessageItem(28,MainApp.getText(ID_4056),null,true,false);
		cmd[i++] = new MessageItem(29,MainApp.getText(ID_4052),null,true,false);
		cmd[i++] = new MessageItem(false,false);
		cmd[i++] = new MessageItem(30,MainApp.getText(ID_4053),null,true,false);
		cmd[i++] = new MessageItem(31,MainApp.getText(ID_4054),null,true,false);
		cmd[i++] = new MessageItem(false,false);
		cmd[i++] = new MessageItem(32,MainApp.getText(ID_4055),null,context.getRecentRooms().getCount()!=0,false);
		pushDialog(CommandMenu.create(cmd,this,this,MainApp.getText(ID_509)));
	}
	
	/**
	 * Dialog type 3 is the kind of info this screen raises for errors, such as the duplicate-name
	 * rejections in onTextEntered. Other types are treated as confirmations and branch on
	 * pendingAction. pendingAction is reset to -1 on every path, so each confirmation consumes the
	 * action that raised it.
	 */
	public void onDialogConfirmed(int dialogType){
		if (dialogType != 3){
			// Only a type 7 dialog raised for account setup (pendingAction 8 from command 9)
			// opens the choice of services to add an account for.
			if(dialogType == 7 && pendingAction == 8){
				context.showInfo(38,null,null,MainApp.getText(ID_6046),this,null);
				// Screen 19 lists the services an account can be added for.
				context.showConfirmScreen(19);
			} else if(pendingAction != 2){
				// pendingAction 4 deletes selectedGroup. Each member's group list is rewritten
				// without it, and the whole batch is sent in one updateContactGroups call. The
				// group then leaves the tree and the list is redrawn. The screen is restored
				// twice.
				if(pendingAction == 4){
					Vector contacts = selectedGroup.getMembers();
					int contactCount = contacts.size();
					String jids[] = new String[contactCount];
					String rosterNames[] = new String[contactCount];
					String groups[][]=new String[contactCount][];
					
					for(int i=0;i<contactCount;i++){
						Account ct = (Account)contacts.elementAt(i);
						jids[i] = ct.jid;
						rosterNames[i] = ct.getRosterName();
						// Example: a member in {"Work", "Friends"} losing "Work" gets {"Friends"}.
						// A member in only that one group has its groups set to null, and its slot
						// in the groups array stays null.
						if(ct.groups.length>=2){
							groups[i]= new String[ct.groups.length-1];	
							int index=0;
							for (int k = 0; k < ct.groups.length; k++) {
								if(!ct.groups[k].equals(selectedGroup.name)){
									groups[i][index]=ct.groups[k];
									index++;
								}
							}
						}else{
							ct.groups=null;
						}
					}
					context.getActiveCapability().updateContactGroups(jids,rosterNames,groups);
					context.getContactGroups().removeElement(selectedGroup);
					refreshList();
					context.restoreScreen();
					context.restoreScreen();
				} else {
					context.restoreScreen();
				}
			} else {
				// pendingAction 2 removes selectedContact locally and then sends the roster update
				// for its jid with the value 4.
				context.removeAccount(selectedContact);
				context.getActiveCapability().updateRosterItem(selectedContact.jid,null,4,null);
				refreshList();
				context.restoreScreen();
			}
		} else if(pendingAction == 1){
			// A type 3 info raised under pendingAction 1 means a new group name was rejected.
			// Confirming it reopens the name input so the user can try again.
			context.showTextInput(null,this,MainApp.getText(ID_551),null,25,0,false,null,null,false);
			context.restoreScreen();
		} else if (pendingAction == 3){
			context.restoreScreen();
		} else {
			context.restoreScreen();
		}
		pendingAction = -1;
	}
	
	/**
	 * Handles text from the two inputs this screen opens. pendingAction 5 renames selectedGroup,
	 * and any other value creates a new group. Null or empty text changes nothing. Each path ends
	 * with restoreScreen unless a rejection info is shown.
	 */
	public void onTextEntered(String text){
		if(pendingAction == 5) {
			if(text != null && text.length()>0){
				// The old name is kept so that each member's group array can be matched and
				// renamed. For example, renaming "Work" to "Office" replaces only the first "Work"
				// entry in each member's list. The arrays are then sent to the server as they
				// stand.
				String oldGroupName = selectedGroup.name;
				selectedGroup.name=text;
				context.getContactScreen().refreshList();
				context.restoreScreen();
				Vector contacts = selectedGroup.getMembers();
				int contactCount = contacts.size();
				String jids[] = new String[contactCount];
				String rosterNames[] = new String[contactCount];
				String groups[][]=new String[contactCount][];
				
				for(int i=0;i<contactCount;i++){
					Account ct = (Account)contacts.elementAt(i);
					jids[i] = ct.jid;
					rosterNames[i] = ct.getRosterName();
					
					for (int j=0;j<ct.groups.length;j++){
						if(ct.groups[j].equals(oldGroupName)) {
							ct.groups[j] = text;
							break;
						}
					}
					groups[i]= ct.groups;
				}
				context.getActiveCapability().updateContactGroups(jids,rosterNames,groups);
			}
		} else {
			if(text != null && text.length()>0){
				// A name equal to the whole-roster group's name, or to any existing group, is
				// rejected with a type 3 info. Setting pendingAction 1 makes onDialogConfirmed
				// reopen the input.
				if (text.equals(MainApp.getText(ID_10004))){
					pendingAction=1;
					context.showInfo(3,null,MainApp.getText(ID_10005),this);
					return;
				}
				if (context.findGroup(text) != null){
					pendingAction=1;
					context.showInfo(3,null,MainApp.getText(ID_10006),this);
					return;
				}
				
				AccountList group=new AccountList(text);
				group.setDisplayOptions(context.getSettings().sortByStatus, context.getSettings().showOffline);
				// Inserting at size()-1 keeps the last group in the final place. groupList must
				// already hold at least one group, or the index is -1. The new group gets the
				// current sort and offline display settings and then opens in the account list, as
				// command 21 does.
				groupList.insertElementAt(group,groupList.size()-1);
				chatService.refresh();
				
				context.showAccountList(1,group);
			}
		}
		context.restoreScreen();
	}
	
	/**
	 * Sums all unread counts and records how many kinds have any. unreadKind ends as the last
	 * index with a nonzero count, or -1 when nothing is unread. For example, counts {0,2,0,...}
	 * give a total of 2 with one kind at index 1, so the inbox of type 3 opens.
	 */
	public void openNotifications(boolean showList){
		int unreadTotal = 0;
		int unreadKinds = 0;
		int unreadKind = -1;
		for(int k=0;k<MainApp.unreadCounts.length;k++){
			unreadTotal = unreadTotal+MainApp.unreadCounts[k];
			if(MainApp.unreadCounts[k]>0){
				unreadKind = k;
				unreadKinds++;
			}
		}
		// With at most one unread item, the single item is opened directly. unreadKind chooses the
		// store type: 0 messages (1), 1 chats (3), 2 authorizations (4), 3 pending contacts, 4 the
		// chat screen, 5 files, 6 voice mail (7). With nothing unread, unreadKind is -1 and
		// nothing happens.
		if (unreadTotal<=1){
			switch (unreadKind){
				case 0:
				{
					MessageItem cmd = findUnreadItem(1);
					if(cmd != null){
						openNotification(1,cmd);
						return;
					}
					break;
				}
				case 1:
				{
					MessageItem cmd = findUnreadItem(3);
					if(cmd != null){
						// A single unread chat message is delivered straight into the
						// conversation. It is marked read, the menu is refreshed through
						// reactivate, the message is passed to context.onMessage and its chat is
						// shown, and then the entry is acknowledged to the server.
						Account sender=context.findAccount(cmd.sender);
						String msg=MessageStore.getMessageText(3,cmd.top);
						MessageStore.setRead(3,cmd.top, true);	
						reactivate();
						context.onMessage(sender,msg,cmd.timeText,-1);
						context.openChatAndShow(sender);
						context.getActiveCapability().acknowledgeEntry(cmd.entryId);
						return;
					}
					break;
				}
				case 2:
				{
					MessageItem cmd = findUnreadItem(4);
					if(cmd != null){
						openNotification(4, cmd);
						return;
					}
					break;
				}
				case 3:
				{
					Vector pendingContacts=MainApp.getPendingContactsStatic();
					if(pendingContacts!=null && pendingContacts.size()>0){
						// All pending contacts are copied into the context's selection, while the
						// sign-in screen opens on the first of them.
						Account ct=(Account)pendingContacts.elementAt(0);
						Account[] pending=new Account[pendingContacts.size()];
						pendingContacts.copyInto(pending);
						context.setSelectedContacts(pending);
						context.showSignIn(1,ct,true);
						return;
					}
					break;
				}
				case 4:
					context.showChatScreen();
					return;
				case 5:
					openPendingFile();
					return;
				case 6:
				{
					MessageItem cmd=findUnreadItem(7);
					if(cmd != null){
						MessageStore.setRead(7,cmd.top,true);
						MessageItem copy = MessageItem.cloneItem(cmd);
						context.openFileTransfer(15,copy);
					}
					break;
				}
				default:
					break;
			}
		}else {
			// Several kinds unread: either the combined inbox opens, or, when showList is false, a
			// scrollable panel of buildNotificationsMenu(false) replaces any options panel. One
			// kind with several items opens that kind's inbox instead. For example, 3 unread files
			// open showInbox(6, true).
			if(unreadKinds != 1){
				if(showList){
					context.showInbox(8);
					return;
				}
				context.getActiveCapability().setListener(this);
				if(optionsMenu!=null){
					optionsMenu=null;
				}
				MessageItem[] cmd=buildNotificationsMenu(false);
				optionsMenu=new ScrollablePanel(cmd, -1, this, this, false, -1, 3);
				optionsOpen=true;
				return;
			}
			switch (unreadKind){
				case 0:
					context.showInbox(1, true);
					return;
				case 1:
					context.showInbox(3, true);
					return;
				case 2:
					context.showInbox(4, true);
					return;
				case 3:
					context.showInbox(5, true);
					return;
				case 4:
					context.showChatScreen();
					return;
				case 5:
					context.showInbox(6, true);
					return;
				case 6:
					context.showInbox(7, true);
					return;
				default:
					break;
			}
		}
	}
	
	/**
	 * Handles replies to requests sent from this screen. source 4 marks an error reply. Checks run
	 * in a fixed order: nickname, then service, sync, settings, media list, text, and contact info.
	 */
	public void onNodeAction(XmlNode res, int source){
		if (res instanceof IqStanza){
			IqStanza iqRes = (IqStanza)res;
			// The nickname reply is checked first and also answers to confirm screen 24. Every
			// other successful reply is matched against one known kind after another, and an
			// unmatched reply is ignored.
			if (source != 4) {
				if (!IqParser.isNicknameResponse(iqRes)){
					// The sign-in's version reply may come once this screen holds the listener.
					if(IqParser.isUpgradeResponse(iqRes)){
						context.onNodeAction(res,source);
						return;
					}
					if(IqParser.isServiceResponse(iqRes)){
						String serviceId = IqParser.getServiceId(iqRes);
						if(serviceId ==null){
							context.showInfo(3,null,null,MainApp.getText(ID_4034),this,null);
							return;
						}
						context.showServerSettings(10,serviceId);
						return;
					}
					// The users matched by the phone book are listed as search results are (chat, add).
					if(IqParser.isSyncResult(iqRes)){
						Vector found=IqParser.getResults(iqRes);
						context.restoreScreen();
						if(found.size()==0){
							context.showAlert(MainApp.getText(Strings.NO_RESULTS),false,false);
							return;
						}
						context.showAccountFormScreen(4,found,false,false,1,found.size(),found.size());
						return;
					}
					if(IqParser.isSettingsResponse(iqRes)){
						// allowBuzz is stored before the settings screen opens, so that screen
						// reads the value just received.
						context.getLoginInfo().allowBuzz=IqParser.getSetting(iqRes,"allowbuzz");
						context.showConfirmScreen(1);
						context.restoreScreen();
						return;
					}
					if (IqParser.isMediaListResponse(iqRes)){
						Vector mediaList = IqParser.getMediaList(iqRes);
						if(mediaList!=null && mediaList.size()>0){
							// Voice messages open media screen 21, and any other media type opens
							// screen 20. An empty or missing list reports that no files were found.
							if(!context.fileFilter.equals("voicemessage")){
								context.openFileTransfer(20,mediaList,false,null,null,0L);
							}else{
								context.openFileTransfer(21,mediaList,false,null,null,0L);
							}
							context.restoreScreen();
							return;
						}
						context.showAlert(MainApp.getText(ID_6057),false,false);
						return;
					}
					if (IqParser.isTextResponse(iqRes)){
						String responseText=IqParser.getResponseText(iqRes);
						if (responseText==null){
							responseText="";
						}
						// The account reply carries the e-mail address, which its editor opens with; the
						// credit is a text to read.
						if (IqParser.isAccountResult(iqRes)){
							context.showServerSettings(21,responseText);
							context.restoreScreen();
							return;
						}
						context.showInfo(3,null,null,responseText,this,null);
						return;
					}
					// A contact info reply is shown only while a details request is pending and
					// its id matches awaitedJid. onDialogCancelled clears both, so a reply
					// arriving after cancellation is ignored.
					if(IqParser.isContactInfoResponse(iqRes) && pendingAction != -1 && iqRes.getId().equals(context.awaitedJid) ){
						ChatSession details=IqParser.parseProfile(iqRes);
						details.selectedAccount=context.findAccount(iqRes.getId());
						context.showAccountFormScreen(5,details,false,false);
						context.restoreScreen();
						return;
					}
				} else {
					// hasNickname is true only for a non-empty nickname. The stored nickname may
					// still be null or empty.
					String nick=IqParser.getNickname(iqRes);
					LoginInfo profile=context.getLoginInfo();
					profile.hasNickname=(nick!=null && nick.length()>0);
					context.getLoginInfo().nickname=nick;
					context.showConfirmScreen(24);
				}
			} else {
				// Error replies: a service error shows the same info as a reply with no service
				// id. A media-list error without text gets a default message. A contact-info error
				// names the contact id, or an empty string when the reply has none. When no text
				// results, nothing is shown.
				String text = IqParser.getErrorText(iqRes);
				if(!IqParser.isServiceResponse(iqRes)){
					if(text == null && IqParser.isMediaListResponse(iqRes)){
						text=MainApp.getText(ID_9501);
					} else if (IqParser.isContactInfoResponse(iqRes)){
						String cid = IqParser.getContactId(iqRes);
						if(cid ==null){
							cid = "";
						}
						text = MainApp.getText(ID_9509,cid);
					}
				} else {
					context.showInfo(3,null,null,MainApp.getText(ID_4034),this,null);
				}
				if(text != null){
					context.showAlert(text,true,false);
					return;
				}
			}
		}
	}
	
	/**
	 * Chooses the group where a type-to-find search starts, based on what is focused. Null, empty
	 * or all-blank text is ignored. The method is synchronized, so two searches do not run at once
	 * on the same screen.
	 */
	public synchronized void select(String text) {
		if (text != null && !text.trim().equals("")) {
			Object selected = chatService.getSelectedItem();
			int selectedIndex = chatService.getFocusedIndex();
			if (selected != null && selected instanceof Account) {
				int steps = 0;
				AccountList group = null;
				int groupIndex = -1;
				// Walk back to the group that holds the selected contact
				for (int i = selectedIndex; i >= 0; i--) {
					Object item = chatService.getItem(i);
					if (item != null && item instanceof AccountList) {
						group = (AccountList) item;
						// groupIndex ends equal to i, the row of the nearest group at or above the
						// focus. For example, focus on row 7 with the group row at 4 gives steps 3
						// and groupIndex 4.
						groupIndex = selectedIndex - steps;
						break;
					}
					steps++;
				}
				searchFrom(text, -1, group, groupIndex);
				return;
			}
			if (selected != null && selected instanceof AccountList) {
				AccountList group = (AccountList) selected;
				// For an expanded group, the focused row is written into listIndex as the search
				// base. For a collapsed one, groupAt picks the group to use from the focused row.
				if (!group.expanded) {
					group = chatService.groupAt(selectedIndex, false);
				} else {
					group.listIndex = selectedIndex;
				}
				if (group != null) {
					searchFrom(text, -1, group, group.listIndex);
					return;
				}
			} else if (selected != null && selected instanceof ListBase) {
				ListBase node = (ListBase) selected;
				AccountList group = chatService.groupAt(selectedIndex, node.expanded);
				searchFrom(text, -1, group, group.listIndex);
			} else if (selected != null) {
				AccountList group = chatService.groupAt(selectedIndex, false);
				searchFrom(text, -1, group, group.listIndex);
				return;
			}
		}
	}
	
	/**
	 * Searches the starting group, then each group that groupAt(current, true) returns after the
	 * last one tried. It stops at a match, when no group follows, or when it comes back to the
	 * starting group's row. A match moves the focus, scrolls it into view and repaints. No match
	 * leaves the focus as it was.
	 */
	private void searchFrom(String text, int start, AccountList group, int groupIndex) {
		if (group != null) {
			int current = groupIndex;
			boolean done = false;
			int match = findInGroup(text, group, groupIndex, start);
			// Continue with the following groups until one matches or the search wraps around
			while (match == -1 && !done) {
				AccountList next = chatService.groupAt(current, true);
				if (next != null) {
					current = next.listIndex;
					if (next.listIndex == groupIndex) {
						done = true;
						continue;
					}
					match = findInGroup(text, next, current, -1);
					continue;
				}
				done = true;
			}
			if (match != -1) {
				chatService.setFocus(match);
				chatService.ensureVisible();
				context.repaint();
			}
		}
	}
	
	/**
	 * Builds one "<list index> <display name>" entry per visible contact. Contact i sits at list
	 * index groupIndex + i + 1, since the group's own row is at groupIndex. For example, group row
	 * 4 with contacts Ann and Bob gives "5 Ann" and "6 Bob". searchFrom uses the value of
	 * MessageItem.indexOfNumbered as the list index to select, or -1 for no match.
	 */
	private int findInGroup(String text, AccountList group, int groupIndex, int start) {
		Vector contacts = group.getVisibleContacts();
		int size = contacts.size();
		String[] entries = new String[size];
		int offset = 0;
		// Every caller here passes -1, so offset is 0 and the wrap-around loop below adds nothing.
		// With a start, the order rotates. For example, groupIndex 4, start 6 and four contacts
		// give offset 2 and rows 7, 8, 5, 6.
		if (start != -1) {
			offset = start - groupIndex;
		}
		int pos = 0;
		for (int i = offset; i < size; i++) {
			Account contact = (Account) contacts.elementAt(i);
			entries[pos] = new StringBuffer().append(groupIndex + i + 1).append(" ").append(contact.displayName).toString();
			pos++;
		}
		int i = 0;
		while (i < offset) {
			Account contact = (Account) contacts.elementAt(i);
			entries[pos] = new StringBuffer().append(groupIndex + i + 1).append(" ").append(contact.displayName).toString();
			i++;
			pos++;
		}
		return MessageItem.indexOfNumbered(entries, text);
	}
	
	/**
	 * Returns the first unread item of the type. If every item is already read it returns the last
	 * item, so callers must check cmd.composing. Returns null when the type has no items.
	 */
	private MessageItem findUnreadItem(int type) {
		// Reading the log with false, the loop stops at the first item whose composing flag is
		// false. The callers treat that flag as the read marker.
		Vector items = MessageStore.getLog(type, false);
		if (items != null && items.size() > 0) {
			MessageItem cmd = null;
			for (int i = 0; i < items.size(); i++) {
				cmd = (MessageItem) items.elementAt(i);
				if (!cmd.composing) {
					break;
				}
			}
			return cmd;
		}
		return null;
	}
	
	/**
	 * The selection screen opens first. Afterwards an unread message (1) or authorization (4) is
	 * marked read, while an unread chat (3) is acknowledged to the server and left unmarked. Items
	 * already read are only shown.
	 */
	private void openNotification(int type, MessageItem cmd) {
		context.showSelectionScreen(type, cmd, true);
		if (type != 1 && type != 4 || cmd.composing) {
			if (type == 3 && !cmd.composing) {
				context.getActiveCapability().acknowledgeEntry(cmd.entryId);
			}
			return;
		}
		MessageStore.setRead(type, cmd.top, true);
	}
	
	/**
	 * Only levels 1, 2, 3 and 6 matter. The menu and counts refresh only while this screen is in
	 * front with no menu open. Levels 1 and 6 also show the unread summary, even on another
	 * screen.
	 */
	public void onNotificationChanged(int level) {
		if (level == 1 || level == 2 || level == 3 || level == 6) {
			if(context.getCurrentScreen() == this && !menuOpen)
				updateNotifications();
			
			if(level == 6 || level == 1){
				context.showUnreadSummary(true);
			}
		} 
	}
	
	/**
	 * Type 16 is the quit info raised by command 4, so its timeout ends the application. Any other
	 * timed-out dialog just restores the previous screen.
	 */
	public void onDialogTimedOut(int dialogType)
	{	
		if (dialogType == 16) {
			Nimbuzz.quit();
			return;
		}
		context.restoreScreen();
	}
	
	/**
	 * Clears awaitedJid and pendingAction so that a contact info reply arriving late is ignored
	 * by onNodeAction.
	 */
	public void onDialogCancelled(int dialogType)
	{	
		context.awaitedJid = null;
		pendingAction = -1;
		context.restoreScreen();
	}

	/**
	 * selectedItem itself is kept. Only the items captured for the options menus and the pending
	 * session's selection are cleared.
	 */
	public void clearSelection(){
		selectedGroup=null;
		selectedContact=null;
		context.getPendingSession().clearSelection();
	}
	
	/**
	 * Re-registers this screen so that later replies reach onNodeAction. It refreshes
	 * notifications only while active, rebuilds the main menu, and resets the list selection.
	 */
	public void reactivate() {
		context.getActiveCapability().setListener(this);
		if (isActive()) {
			updateNotifications();
		}
		onEnter();
		chatService.resetSelection();
	}
	
	/**
	 * With notifications pending, the alert timer blinks every 500 ms. With none, the buzz,
	 * message, call, auth and chat icons are dropped, and paintContent reloads each one when it is
	 * next needed.
	 */
	public void updateNotifications() {
		// The timer is stopped and the counts recomputed before the total is read. That way the
		// blinking restarts only when unread items remain.
		context.stopAutoTimer();
		context.refreshCounts();
		if (MainApp.getUnreadCount() != 0) {
			context.startAutoTimer(500);
			MainApp.indicatorBlinking = true;
		} else {
			buzzIcon = null;
			messageIcon = null;
			callIcon = null;
			authIcon = null;
			chatIcon = null;
			MainApp.notificationIcon = -1;
			context.repaint();
		}
		// The menu is rebuilt only while the current screen is a contact list, so the unread
		// counts in its titles stay current.
		if (context.getCurrentScreen() instanceof ContactListScreen) {
			onEnter();
		}
	}
	
	/**
	 * The items are laid out before the scrollbar is updated, because the scrollbar reads their
	 * new positions. The input field's metrics are refreshed only when one exists, and the list
	 * rebuild runs last.
	 */
	public void layoutScreen() {
		chatService.layoutItems();
		chatService.updateScrollbar();
		if(inputField!=null)
		inputField.initMetrics(footerHeight, smallFont);
		
		chatService.rebuild(true);
	}
	
	/**
	 * Status 2 shows the away icon and 4 the do-not-disturb icon. Any other status, including
	 * online (0), clears the header icon.
	 */
	private void updateStatusIcon() {
		Image image = null;
		switch (context.getLoginInfo().status) {
			case 2:
				image = context.getResources().loadIcon("away");
				break;
			case 4:
				image = context.getResources().loadIcon("dnd");
				break;
			default:
				break;
		}
		setIcon(image);
		context.repaint();
	}
	
	/**
	 * Draws the notification icon only when a notification type is set and no options menu, menu,
	 * dialog, popup or search being typed covers the screen. Each icon is loaded on first use.
	 */
	public void paintContent(Graphics graphics) {
		if (MainApp.notificationIcon != -1 && !optionsOpen && !menuOpen && (dialogStack == null || dialogStack.empty())
				&& context.getCommandMenu() == null && (inputField == null || !inputField.isComposing())) {
			// messageIcon is loaded whatever the type, because its height sizes and places every
			// notification icon.
			if (messageIcon == null) {
				messageIcon = context.getResources().loadIcon("notificationmessage");
			}
			int iconHeight;
			if (messageIcon == null) {
				iconHeight = 0;
			} else {
				iconHeight = messageIcon.getHeight();
			}
			// Right end of the footer, centred vertically in it
			int x = width - 5 - 1 - iconHeight - 1;
			int y = height - footerHeight + (footerHeight - iconHeight) / 2;
			switch (MainApp.notificationIcon) {
				case 1:
					if (messageIcon == null) {
						messageIcon = context.getResources().loadIcon("notificationmessage");
					}
					if (messageIcon != null) {
						graphics.drawImage(messageIcon, x, y, 20);
					}
					break;
				case 2:
					if (buzzIcon == null) {
						buzzIcon = context.getResources().loadIcon("notificationbuzz");
					}
					if (buzzIcon != null) {
						graphics.drawImage(buzzIcon, x, y, 20);
					}
					break;
				case 3:
					if (callIcon == null) {
						callIcon = context.getResources().loadIcon("notificationcall");
					}
					if (callIcon != null) {
						graphics.drawImage(callIcon, x, y, 20);
					}
					break;
				case 4:
					if (authIcon == null) {
						authIcon = context.getResources().loadIcon("notificationauth");
					}
					if (authIcon != null) {
						graphics.drawImage(authIcon, x, y, 20);
					}
					break;
				case 5:
					if (chatIcon == null) {
						chatIcon = context.getResources().loadIcon("notificationchat");
					}
					if (chatIcon != null) {
						graphics.drawImage(chatIcon, x, y, 20);
					}
					break;
				case 6:
					if (fileIcon == null) {
						fileIcon = context.getResources().loadIcon("notificationfile");
					}
					if (fileIcon != null) {
						graphics.drawImage(fileIcon, x, y, 20);
					}
					break;
				case 7:
					if (voiceIcon == null) {
						voiceIcon = context.getResources().loadIcon("notificationvoicemail");
					}
					if (voiceIcon != null) {
						graphics.drawImage(voiceIcon, x, y, 20);
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * A SecurityException shows the fixed localized text ID_12021. Any other exception shows its
	 * own message, with a different first flag.
	 */
	public void onSecurityError(Exception e){
		if(!(e instanceof SecurityException)){
			context.showAlert(e.getMessage(), true, false);
			return;
		}
		context.showAlert(MainApp.getText(ID_12021),false,false);
	}
	
	/**
	 * A group selection returns its contact array. Anything else is cast to Account, so a null
	 * selection yields a one-element array holding null.
	 */
	public Account[] getSelectedContacts(){
		Object obj=selectedItem;
		if(!(obj instanceof AccountList)){
		    return new Account[]{(Account)obj};
		}
		return ((AccountList)obj).getContactArray();
	}
	
	/**
	 * The group selected in the tree, or else the group whose options menu was opened last.
	 */
	public AccountList getSelectedGroup(){
		if(selectedItem instanceof AccountList){
			return (AccountList)selectedItem;
		}
		return selectedGroup;
	}
	
	/**
	 * True only when the selection is a group that reports support for group actions. A contact or
	 * a null selection gives false, which sends commands 76, 87 and 92 down the single-contact
	 * path.
	 */
	public boolean isGroupAction(){
		Object obj=selectedItem;
		if (obj instanceof AccountList){
			return ((AccountList)obj).supportsGroupActions();
		}
		return false;
	}
	
	/**
	 * Before initContent creates the list, this reports 0.
	 */
	public int getScrollOffset() {
		if (chatService != null) {
			return chatService.getScrollOffset();
		}
		return 0;
	}
	
	/**
	 * Reports the list's scroll range, or 0 before the list exists.
	 */
	public int getContentHeight() {
		if (chatService != null) {
			return chatService.getScrollRange();
		}
		return 0;
	}
	
	/**
	 * Takes the first unread file item, or the last item when all are read. It marks that item
	 * read before opening the transfer, and does nothing when the file log is empty.
	 */
	private void openPendingFile() {
		MessageItem cmd = findUnreadItem(6);
		if (cmd != null) {
			MessageStore.setRead(6, cmd.top, true);
			// The same copy as the inbox row opens: the file id (the entry's detail) as sender.
			context.openFileTransfer(12, MessageItem.cloneItem(cmd));
		}
	}
	
	/**
	 * Registers for progress events and creates the input field as active. chatService is only
	 * created later, in initContent.
	 */
	public ContactListScreen() 
	{
		// Registration happens here, before initContent, so replies that arrive while the UI is
		// being built already reach this screen.
		context.getActiveCapability().setListener(this);
		
		// The input field uses the inherited smallFont and footerHeight. layoutScreen recomputes
		// its metrics with the same values.
		inputField = new MessageItem(1, smallFont, footerHeight, this);
		inputField.setEditing(true);

		showEmptyHint=true;
	}
	
	/**
	 * Builds the UI.
	 */
	public void initContent()
	{
		
		// The title is the login name and the subtitle is the current status text.
		setTitleAndSubtitle(context.getLoginInfo().getName(), context.getLoginInfo().getStatusText());
		
		updateStatusIcon();
		
		//Create the contact list service
		chatService=new ChatService(this.width, this.listHeight, 1,1, smallFont, this);
		//Set the contact list to the list mananger and scrollbar
		addItem(chatService);
		// groupList holds the Vector from context.getContactGroups() that the list shows, and
		// onTextEntered inserts new groups into it.
		groupList = context.getContactGroups();
		chatService.setItems(groupList);
		// The main menu is built last, after the list holds the groups.
		onEnter();
	}
	/**
	 * Forwards the entries to the context and then closes whatever dialog was showing.
	 */
	public void onEntries(ChatSession [] entries){
		context.onEntries(entries);
		context.restoreScreen();
	}
	
	/**
	 * The pending session's selection is kept equal to selectedItem, so resolveTarget in commands
	 * 11, 12, 14, 91, 94 and 106 works on the same item.
	 */
	public void setSelectedItem(Object item){
		this.selectedItem=item;
		context.getPendingSession().setSelection(item);
	}
	
	public void setContacts(Vector contacts)
	{
	
		// Replaces the list's items. Unlike addContact, it does not call refresh.
		chatService.setItems(contacts);
	}

	
	public void addContact(Account contact) 
	{
		// The list is refreshed right after the add so the new contact appears in its sorted
		// place.
		chatService.addItem(contact);
		chatService.refresh();
	}
	
	public void refreshList(){
		// Redraws the list from the group Vector it already holds, for example after a group or
		// contact was removed.
		chatService.refresh();
	}
	
	public void showMessagesMenu(){
		// Offers the same entries as command 100, but in a popup titled by ID_10009 instead of a
		// menu.
		pushDialog(CommandMenu.create(buildMessagesMenu(),this,this,MainApp.getText(ID_10009)));
	}
	
	
	/**
	 * Grows the list by the height of the input field.
	 */
	public synchronized void onInputHidden() 
	{
		// This must be paired with onInputShown, since each adjusts listHeight by the panel's
		// current height. Two hides in a row would grow the list twice.
		listHeight+=inputField.getPanelHeight();
		chatService.setListHeight(listHeight);
	}
	
	/**
	 * Shrinks the list by the height of the input field.
	 */
	public synchronized void onInputShown()
	{
		
		listHeight-=inputField.getPanelHeight();
		chatService.setListHeight(listHeight);
		
	}
	
	/**
	 * While a notification icon shows, opens the notifications.
	
	 */
	public void onFire() 
	{
		// Nothing happens unless a notification type is set. false makes openNotifications show
		// the notifications panel rather than the combined inbox when several kinds are unread.
		if(MainApp.notificationIcon!=-1){
			openNotifications(false);
		}
	}
	
	/**
	 * Returns null when the node has nothing unread, so the menus omit the notice row. Expanded
	 * and collapsed nodes get different texts, each naming the node.
	 */
	private String getGroupNotice(ListBase node)
	{
		if(node.getUnreadCount()>0){
			if(node.expanded){
				return MainApp.getText(ID_4077,node.name);
			}
			return MainApp.getText(ID_4078,node.name);
		}
		return null;
	}
	
	/**
	 * Returns false for every key, so this screen consumes no custom key.
	 */
	public boolean handleCustomKey(int keyCode, int action) {
		return false;
	}

	/**
	 * The left soft key only opens the main menu, and the right soft key has no task here.
	 */
	public void onLeftSoftKey() {
	}

	/**
	 * Cancel has no effect on this screen.
	 */
	public void onCancel() {
	}
}
