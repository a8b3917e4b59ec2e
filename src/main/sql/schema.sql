-- RH_Server 後台資料庫結構: RH_Server.java 的 SQL 用到的資料表與欄位 (PDA_LOGS 由程式自行建立)
CREATE TABLE TableStatus (
	Location varchar(10) NOT NULL,
	Area varchar(2) NOT NULL,
	TableNo varchar(10) NOT NULL,
	Seat int NULL,
	Status char(1) NULL,
	DelFlg char(1) NOT NULL
);
CREATE TABLE PDA_MMENU (
	BDate varchar(8) NOT NULL,
	SeqNo int NOT NULL,
	Caption nvarchar(50) NULL
);
CREATE TABLE PDA_DMENU (
	BDate varchar(8) NOT NULL,
	MSeqNo int NOT NULL,
	SeqNo int NOT NULL,
	Caption nvarchar(50) NULL,
	Barcode varchar(20) NOT NULL,
	Combine char(1) NULL
);
CREATE TABLE Product (
	Barcode varchar(20) NOT NULL PRIMARY KEY,
	Spec nvarchar(50) NULL,
	BDate varchar(10) NULL,
	EDate varchar(10) NULL,
	Combine char(1) NULL,
	DelFlg char(1) NULL
);
CREATE TABLE Bom (
	MainItem varchar(20) NOT NULL,
	BodyItem varchar(20) NOT NULL,
	Kind varchar(10) NULL,
	ExtraAmt int NULL,
	UpdDate datetime NULL
);
CREATE TABLE FLAVOR (
	Barcode varchar(20) NOT NULL,
	Flavor nvarchar(50) NULL,
	FlavorNo varchar(10) NULL,
	AddDate datetime NULL,
	UpdDate datetime NULL
);
CREATE TABLE PDA_SaleM (
	CashNo varchar(3) NOT NULL,
	SaleNo varchar(12) NOT NULL,
	SaleTime varchar(4) NULL,
	UserNo varchar(50) NULL,
	CustLevel nvarchar(20) NULL,
	WaitNo varchar(10) NULL,
	CustCount int NULL,
	CustKind nvarchar(20) NULL,
	Status char(1) NULL,
	OrderKind varchar(20) NULL
);
CREATE TABLE PDA_SaleD (
	CashNo varchar(3) NOT NULL,
	SaleNo varchar(12) NOT NULL,
	SeqNo int NOT NULL,
	Barcode varchar(20) NULL,
	Qty int NULL,
	Combine char(1) NULL,
	HotPrintFlag char(1) NULL,
	CustNo varchar(10) NULL,
	Memo1 nvarchar(100) NULL,
	Gift char(1) NULL
);
CREATE TABLE PDA_SaleFlavor (
	CashNo varchar(3) NOT NULL,
	SaleNo varchar(12) NOT NULL,
	SeqNo int NOT NULL,
	SubKind varchar(10) NULL,
	SubBarcode varchar(20) NULL,
	FlavorNo varchar(10) NULL,
	Flavor nvarchar(50) NULL
);
CREATE TABLE PDA_Combine (
	CashNo varchar(3) NOT NULL,
	SaleNo varchar(12) NOT NULL,
	SeqNo int NOT NULL,
	Kind varchar(10) NULL,
	Barcode varchar(20) NULL,
	Qty int NULL,
	Memo1 nvarchar(100) NULL
);
CREATE TABLE PLocalHot (
	TableNo varchar(10) NOT NULL,
	CustKind nvarchar(20) NULL,
	TakeTime varchar(20) NULL,
	PTableList varchar(100) NULL,
	OrderTime datetime NULL
);
CREATE TABLE PDA_SaleD_Del (
	CashNo varchar(3) NOT NULL,
	SaleNo varchar(12) NOT NULL,
	SeqNo int NOT NULL,
	CustNo varchar(10) NULL,
	Barcode varchar(20) NULL,
	Qty int NULL,
	Combine char(1) NULL,
	HotPrintFlag char(1) NULL
);
CREATE TABLE UserMain (
	Userno varchar(20) NOT NULL PRIMARY KEY,
	Name nvarchar(20) NULL,
	Userpass varchar(20) NULL,
	DelFlg char(1) NULL
);
CREATE TABLE PDA_MenuColor (
	caption nvarchar(20) NOT NULL,
	BackR int NULL,
	BackG int NULL,
	BackB int NULL,
	FontR int NULL,
	FontG int NULL,
	FontB int NULL
);
